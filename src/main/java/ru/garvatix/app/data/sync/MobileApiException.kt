/*
 * Reports mobile API failures as IOException, carrying the message, whether IMAP or mail-action
 * fallback is allowed, and the optional HTTP status.
 */
package ru.garvatix.app.data.sync

import java.io.IOException

class MobileApiException(
    override val message: String,
    val allowsImapFallback: Boolean,
    val allowsMailActionFallback: Boolean = allowsImapFallback,
    val statusCode: Int? = null
) : IOException(message)
