/*
 * Keys an event as ticket number, a colon, then the event type's enum name.
 */
package ru.garvatix.app.data.sync

object RouteEventKey : (LiveMailSyncDataSource.ParsedMailEvent) -> CharSequence {
  override fun invoke(event: LiveMailSyncDataSource.ParsedMailEvent): CharSequence {
    return "${event.ticketNumber}:${event.eventType.name}"
  }
}
