package ru.garvatix.app.data.sync

/**
 * Implements MailSyncDataSource; the subject fallback record stays private to this class.
 */
class LiveMailSyncDataSource : MailSyncDataSource {

    // Ticket number, event type and optional body kept for the subject fallback.
    private data class SubjectFallback(
        val ticketNumber: String,
        val eventType: String,
        val body: String?
    )
}
