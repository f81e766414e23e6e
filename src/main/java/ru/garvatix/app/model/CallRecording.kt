/*
 * Identifies a call recording by id, name, content type and download path.
 */
package ru.garvatix.app.model

data class CallRecording(
    val id: String,
    val name: String,
    val contentType: String,
    val downloadPath: String,
)
