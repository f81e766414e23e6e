/*
 * Supplies a sync snapshot built from FakeRepository seed data without contacting any mail server.
 * The snapshot is stamped with the current time and the folder name fake-mail, and an empty set is
 * passed as the last SyncResult argument.
 */
package ru.garvatix.app.data.sync

import ru.garvatix.app.data.FakeRepository

class FakeMailSyncDataSource : MailSyncDataSource {
    override fun pullSnapshot(): SyncResult {
        val seed = FakeRepository.seedData()
        return SyncResult(
            payload = SyncPayload(
                company = seed.company,
                currentUser = seed.currentUser,
                users = seed.users,
                routes = seed.routes,
                routeAccesses = seed.routeAccesses,
                tickets = seed.tickets,
            ),
            syncedAt = System.currentTimeMillis(),
            mailboxFolder = "fake-mail",
            emptySet(),
        )
    }
}
