/*
 * Loads a ticket attachment as a Compose ImageBitmap by delegating to loadTicketImageBitmap.
 */
package ru.garvatix.app.ui.screens

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap

internal suspend fun loadTicketBitmap(context: Context, attachmentPath: String): ImageBitmap =
    loadTicketImageBitmap(context, attachmentPath)
