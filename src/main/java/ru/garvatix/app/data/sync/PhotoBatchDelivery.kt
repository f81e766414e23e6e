/*
 * Sends a photo batch through the API and persists its state both before and after the send, so a
 * crash during the send leaves apiAcceptanceUncertain stored as true.
 */
package ru.garvatix.app.data.sync

fun deliverPhotoBatch(
  initial: PhotoBatch,
  persist: (PhotoBatch) -> Unit,
  sendApi: (PhotoBatch) -> Unit,
  onProgress: (Int, Int) -> Unit
): PhotoBatch {
  var batch = initial
  // Persists first, so if persist throws, the local batch keeps its previous state.
  fun save(next: PhotoBatch) {
    persist(next)
    batch = next
  }
  onProgress(batch.acceptedIndices.size, batch.files.size)
  if (batch.completed) return batch
  if (batch.transport == PhotoBatchTransport.MAIL) {
    throw IllegalStateException(
      "Устаревшая отправка фото не может быть продолжена. Проверьте уже добавленные фото и создайте новую отправку."
    )
  }
  save(
    batch.copy(
      transport = PhotoBatchTransport.API,
      apiAcceptanceUncertain = true
    )
  )
  sendApi(batch)
  // This is reached only if sendApi returns normally, and it then marks every file index as
  // accepted.
  save(
    batch.copy(
      acceptedIndices = batch.files.indices.toSet(),
      apiAcceptanceUncertain = false,
      completed = true
    )
  )
  onProgress(batch.files.size, batch.files.size)
  return batch
}
