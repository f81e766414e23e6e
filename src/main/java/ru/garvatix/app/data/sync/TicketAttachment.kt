/*
 * Carries an attachment's file name, MIME type and raw bytes, plus an optional preview path that
 * defaults to null.
 */
package ru.garvatix.app.data.sync

data class TicketAttachment(
    val fileName: String,
    val mimeType: String,
    val bytes: ByteArray,
    val previewPath: String? = null,
)
