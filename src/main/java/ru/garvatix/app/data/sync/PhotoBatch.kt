/*
 * Holds one photo upload batch and its delivery state; deliverPhotoBatch advances it by persisting
 * modified copies rather than mutating it.
 */
package ru.garvatix.app.data.sync

data class PhotoBatch(
  val id: String,
  val ticketId: String,
  val routeId: String,
  val actorScope: String,
  val comment: String,
  val files: List<PhotoBatchFile>,
  val signature: String,
  val transport: PhotoBatchTransport = PhotoBatchTransport.UNSELECTED,
  val acceptedIndices: Set<Int> = emptySet(),
  val apiAcceptanceUncertain: Boolean = false,
  val completed: Boolean = false,
  val acknowledged: Boolean = false,
  val generation: Long = 0
) {
  /**
   * Child ids are one-based, so index 0 of batch "b1" gives "b1-photo-1".
   */
  fun childMessageId(index: Int): String = "$id-photo-${index + 1}"
}
