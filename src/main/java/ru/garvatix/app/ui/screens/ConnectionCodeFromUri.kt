/*
 * Wraps QrCodeDecoder.decodeConnectionCode for a fixed context and Uri as a suspend function
 * taking a CoroutineScope, returning the decoded code string or null.
 */
package ru.garvatix.app.ui.screens

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import ru.garvatix.app.data.sync.QrCodeDecoder

private class ConnectionCodeFromUri(
    private val context: Context,
    private val uri: Uri,
) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? {
        return QrCodeDecoder.decodeConnectionCode(context, uri)
    }
}
