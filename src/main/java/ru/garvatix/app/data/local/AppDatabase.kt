/*
 * Declares the Room database at schema version 9 with ten entity tables and builds it once per
 * process. Upgrades from 5 through 9 go through the explicit migrations below. Any other version
 * change without a path drops and recreates every table, losing the cached data.
 */
package ru.garvatix.app.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [CompanyEntity::class, UserEntity::class, RouteEntity::class, UserRouteAccessEntity::class, TicketEntity::class, TicketEventEntity::class, SyncStateEntity::class, AppSessionEntity::class, MobileSyncCheckpointEntity::class, CacheGenerationEntity::class], version = 9, exportSchema = false)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun appDao(): AppDao

    companion object {
        /**
         * Volatile, together with the synchronized re-check in getInstance, keeps concurrent first
         * calls from building two databases.
         */
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * Rebuilds tickets by copy and rename: the old owner column is copied into owner_name, and
         * owner_user_id starts as NULL on every existing row.
         */
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS tickets_new (
                        id TEXT NOT NULL,
                        number TEXT NOT NULL,
                        address TEXT NOT NULL,
                        description TEXT NOT NULL,
                        createdAt TEXT NOT NULL,
                        owner_user_id TEXT,
                        owner_name TEXT,
                        status TEXT NOT NULL,
                        routeId TEXT NOT NULL,
                        PRIMARY KEY(id)
                    )
                    """.trimIndent(),
                )
                database.execSQL(
                    """
                    INSERT INTO tickets_new (
                        id,
                        number,
                        address,
                        description,
                        createdAt,
                        owner_user_id,
                        owner_name,
                        status,
                        routeId
                    )
                    SELECT
                        id,
                        number,
                        address,
                        description,
                        createdAt,
                        NULL,
                        owner,
                        status,
                        routeId
                    FROM tickets
                    """.trimIndent(),
                )
                // Dropping the old table removes its indexes, so the routeId index is created
                // again on the renamed table.
                database.execSQL("DROP TABLE tickets")
                database.execSQL("ALTER TABLE tickets_new RENAME TO tickets")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_tickets_routeId ON tickets(routeId)")
            }
        }

        val MIGRATION_6_7: Migration = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The composite primary key allows one checkpoint per user, apiBase and route.
                db.execSQL("""CREATE TABLE IF NOT EXISTS mobile_sync_checkpoint (
                    userId TEXT NOT NULL, apiBase TEXT NOT NULL, routeId TEXT NOT NULL,
                    cursor TEXT, scope TEXT, state TEXT, activeIds TEXT NOT NULL,
                    liveAppliedAt INTEGER NOT NULL, archiveCursor TEXT,
                    archiveStarted INTEGER NOT NULL, archiveComplete INTEGER NOT NULL,
                    archiveLoaded INTEGER NOT NULL, archiveTotal INTEGER NOT NULL,
                    PRIMARY KEY(userId, apiBase, routeId))""".trimIndent())
                // cache_generation starts empty, and AppDao reads the missing row as generation 0.
                db.execSQL("CREATE TABLE IF NOT EXISTS cache_generation (id INTEGER NOT NULL PRIMARY KEY, generation INTEGER NOT NULL)")
            }
        }

        val MIGRATION_7_8: Migration = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The default '[]' gives existing rows a value that satisfies NOT NULL.
                db.execSQL("ALTER TABLE tickets ADD COLUMN call_recordings TEXT NOT NULL DEFAULT '[]'")
                // Resets the live sync progress on every checkpoint row while keeping its key and
                // archive columns; activeIds becomes an empty string because the column is NOT
                // NULL.
                db.execSQL("UPDATE mobile_sync_checkpoint SET cursor = NULL, scope = NULL, state = NULL, activeIds = '', liveAppliedAt = 0")
            }
        }

        val MIGRATION_8_9: Migration = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE ticket_events ADD COLUMN attachmentMimeType TEXT")
                db.execSQL("ALTER TABLE ticket_events ADD COLUMN attachmentName TEXT")
                // Same reset as in MIGRATION_7_8, applied after adding the two nullable attachment
                // columns.
                db.execSQL("UPDATE mobile_sync_checkpoint SET cursor = NULL, scope = NULL, state = NULL, activeIds = '', liveAppliedAt = 0")
            }
        }

        fun getInstance(context: Context): AppDatabase {
            return instance ?: synchronized(this) {
                // Builds the singleton from the application context. allowMainThreadQueries lets
                // DAO calls run on the main thread without Room throwing.
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "eads-app.db")
                    .addMigrations(MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9)
                    .allowMainThreadQueries()
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { database ->
                        instance = database
                    }
            }
        }
    }
}
