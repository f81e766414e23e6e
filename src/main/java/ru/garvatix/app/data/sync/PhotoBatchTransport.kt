/*
 * Records a batch's channel; deliverPhotoBatch rejects MAIL and otherwise sets API.
 */
package ru.garvatix.app.data.sync

enum class PhotoBatchTransport {
  UNSELECTED,
  API,
  MAIL
}
