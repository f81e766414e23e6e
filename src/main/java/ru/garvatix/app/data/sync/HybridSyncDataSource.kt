/*
 * Picks the source of a sync snapshot by the configured transport mode. Forced IMAP and forced API
 * each call only their own source. Any other mode tries the API first. If the API throws a
 * MobileApiException whose allowsImapFallback flag is set, the snapshot comes from IMAP. Otherwise
 * the exception is rethrown.
 */
package ru.garvatix.app.data.sync

import android.util.Log
import ru.garvatix.app.data.local.MobileTransportMode

/**
 * Источник синхронизации, который по режиму транспорта выбирает API или IMAP.
 */
class HybridSyncDataSource(
    private val transportMode: MobileTransportMode,
    private val apiDataSource: MailSyncDataSource,
    private val imapDataSource: MailSyncDataSource,
) : MailSyncDataSource {

    override fun pullSnapshot(): SyncResult {
        // IMAP-only mode never calls the API source.
        if (transportMode == MobileTransportMode.IMAP_ONLY) {
            Log.d(TAG, "Использован transport=imap (forced)")
            return imapDataSource.pullSnapshot()
        }
        // In forced API mode any failure from the API source propagates, with no IMAP attempt.
        if (transportMode == MobileTransportMode.API_ONLY) {
            val result = apiDataSource.pullSnapshot()
            Log.d(TAG, "Использован transport=api (forced), source=${result.sourceName}")
            return result
        }
        // Авто-режим сначала пробует API и уходит на IMAP только если ошибка это разрешает.
        return try {
            val result = apiDataSource.pullSnapshot()
            Log.d(TAG, "Использован transport=api, source=${result.sourceName}")
            result
        } catch (error: MobileApiException) {
            // Only MobileApiException is caught; any other exception from the API source
            // propagates unchanged.
            if (!error.allowsImapFallback) {
                Log.e(
                    TAG,
                    "Mobile API завершился hard-fail без права fallback: ${error.message}",
                    error,
                )
                throw error
            }
            Log.w(
                TAG,
                "Mobile API недоступен, fallback -> IMAP: ${error.message}",
                error,
            )
            // If IMAP also fails, its exception propagates and the API error is kept only in the
            // log.
            imapDataSource.pullSnapshot()
        }
    }

    private companion object {
        private const val TAG = "HybridSync"
    }
}
