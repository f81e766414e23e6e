/*
 * Renders a company name as small title text in the theme's on-surface-variant colour, wrapped as
 * a composable function object that can serve as lazy list item content.
 */
package ru.garvatix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CompanyNameItem(
    private val companyName: String,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // The LazyItemScope argument is not used; the item is bare text with no modifier.
        Text(
            text = companyName,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}
