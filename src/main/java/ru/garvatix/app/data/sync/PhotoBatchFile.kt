/*
 * Describes one photo file that a PhotoBatch carries for upload.
 */
package ru.garvatix.app.data.sync

data class PhotoBatchFile(
  val fileName: String,
  val mimeType: String,
  val localPath: String,
  val fingerprint: String
)
