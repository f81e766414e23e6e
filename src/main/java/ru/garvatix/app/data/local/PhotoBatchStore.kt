/*
 * Keeps batches of ticket photos waiting to be sent: each batch's JSON state goes into private
 * SharedPreferences, keyed by batch id, and its photo bytes go into files under a per-batch folder
 * in the app's files directory. reserve checks the input, then either returns a matching open
 * batch or writes the photos and saves a new one. Callers then update it through save, close it
 * with acknowledge, or drop every batch with clearAll. A stored "generation" counter ties each
 * batch to one session, and one shared lock serializes every public operation.
 */
package ru.garvatix.app.data.local

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import ru.garvatix.app.data.sync.PhotoBatch
import ru.garvatix.app.data.sync.PhotoBatchFile
import ru.garvatix.app.data.sync.PhotoBatchTransport
import ru.garvatix.app.data.sync.TicketAttachment

class PhotoBatchStore(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences("eads_photo_batches", Context.MODE_PRIVATE)
    private val directory = File(context.filesDir, "photo-batches")

    /**
     * Skips acknowledged batches; if several match, the last one in the preferences map's
     * iteration order wins.
     */
    fun pending(ticketId: String, actorScope: String): PhotoBatch? = synchronized(lock) {
        all().lastOrNull { it.ticketId == ticketId && it.actorScope == actorScope && !it.acknowledged }
    }

    fun load(id: String): PhotoBatch? = synchronized(lock) { preferences.getString(id, null)?.let(::decode) }

    fun reserve(
        ticketId: String,
        routeId: String,
        actorScope: String,
        comment: String?,
        attachments: List<TicketAttachment>,
    ): PhotoBatch = synchronized(lock) {
        require(attachments.isNotEmpty()) { "Выберите фото" }
        require(attachments.size <= MAX_PHOTO_COUNT) { "Можно отправить до $MAX_PHOTO_COUNT фото за раз" }
        // Each photo must be between 1 and 2,097,152 bytes.
        require(attachments.all { it.bytes.isNotEmpty() && it.bytes.size <= MAX_PHOTO_BYTES }) { "Максимальный размер каждого фото: 2 МБ" }
        // The MIME check ignores case, so "IMAGE/PNG" is accepted.
        require(attachments.all { it.mimeType.lowercase() in IMAGE_MIME_TYPES }) { "Выберите изображения JPEG, PNG, WEBP, HEIC или GIF" }

        // Each fingerprint is the photo's SHA-256 as lowercase hex, and it is stored with the file
        // entry.
        val fingerprints = attachments.map { digest(it.bytes) }
        val normalizedComment = comment.orEmpty().trim()
        // Identical submissions produce the same signature, so a retry reuses the existing batch.
        val signature = digest(
            JSONArray(
                listOf(ticketId, routeId, actorScope, normalizedComment) + fingerprints,
            ).toString().toByteArray(Charsets.UTF_8),
        )
        // Only one unacknowledged batch may exist per ticket and actor scope.
        val activeBatches = all().filter { !it.acknowledged && it.ticketId == ticketId && it.actorScope == actorScope }
        activeBatches.firstOrNull { it.signature == signature }?.let { return it }
        // If an open batch exists but its signature differs, for example because the comment
        // changed, the new submission is refused until that batch is acknowledged.
        require(activeBatches.isEmpty()) { "Сначала завершите предыдущую отправку фото" }

        // The random UUID gives a new folder, so mkdirs returning false means the folder could not
        // be created.
        val id = "android-photos-${UUID.randomUUID()}"
        val batchDirectory = File(directory, id)
        check(batchDirectory.mkdirs()) { "Не удалось сохранить выбранные фото" }
        try {
            val files = attachments.mapIndexed { index, attachment ->
                val destination = File(batchDirectory, "$index.photo")
                destination.outputStream().use { output ->
                    output.write(attachment.bytes)
                    // Syncing the descriptor pushes the bytes to storage before the batch state
                    // that points at the file is committed.
                    output.fd.sync()
                }
                PhotoBatchFile(attachment.fileName, attachment.mimeType, destination.absolutePath, fingerprints[index])
            }
            val batch = PhotoBatch(
                id = id,
                ticketId = ticketId,
                routeId = routeId,
                actorScope = actorScope,
                comment = normalizedComment,
                files = files,
                signature = signature,
                generation = generation(),
            )
            // The generation was read under the same lock, so this save passes its generation
            // check.
            save(batch)
            return batch
        } catch (exception: Exception) {
            // Removes the files written so far, so a failed reserve leaves no folder behind.
            batchDirectory.deleteRecursively()
            throw exception
        }
    }

    fun save(batch: PhotoBatch) = synchronized(lock) {
        // Batches created before the last clearAll() belong to an ended session.
        check(batch.generation == generation()) { "Сессия отправки фото завершена" }
        val encoded = JSONObject()
            .put("id", batch.id)
            .put("ticketId", batch.ticketId)
            .put("routeId", batch.routeId)
            .put("actorScope", batch.actorScope)
            .put("comment", batch.comment)
            .put("signature", batch.signature)
            .put("transport", batch.transport.name)
            .put("uncertain", batch.apiAcceptanceUncertain)
            .put("completed", batch.completed)
            .put("acknowledged", batch.acknowledged)
            .put("generation", batch.generation)
            .put("accepted", JSONArray(batch.acceptedIndices.sorted()))
            .put(
                "files",
                JSONArray().apply {
                    batch.files.forEach { file ->
                        put(JSONObject()
                            .put("name", file.fileName)
                            .put("mime", file.mimeType)
                            .put("path", file.localPath)
                            .put("fingerprint", file.fingerprint))
                    }
                },
            )
        // commit writes synchronously and returns false on failure, which is turned into an
        // exception.
        check(preferences.edit().putString(batch.id, encoded.toString()).commit()) { "Не удалось сохранить состояние отправки фото" }
    }

    /**
     * Does nothing for an unknown id and throws if the batch is not yet completed.
     */
    fun acknowledge(id: String) {
        synchronized(lock) {
            // load and save lock again; JVM monitors are reentrant, so this nested locking does
            // not deadlock.
            load(id)?.also { check(it.completed) { "Фото ещё не отправлены" } }?.let { save(it.copy(acknowledged = true)) }
        }
    }

    fun clearAll(): Boolean = synchronized(lock) {
        // Removing every batch and raising the generation happen in one commit. For example, going
        // from 3 to 4 makes save reject any batch a caller still holds with generation 3.
        check(preferences.edit().clear().putLong("generation", generation() + 1).commit()) { "Не удалось очистить состояние отправки фото" }
        // The returned Boolean is the result of deleting the photo folders.
        directory.deleteRecursively()
    }

    /**
     * The Long "generation" entry is not a String, so it is filtered out here.
     */
    private fun all(): List<PhotoBatch> = preferences.all.values.filterIsInstance<String>().map(::decode)

    /**
     * A missing required key throws JSONException, and an unknown transport name makes valueOf
     * throw.
     */
    private fun decode(raw: String): PhotoBatch {
        val value = JSONObject(raw)
        val filesArray = value.getJSONArray("files")
        val acceptedArray = value.getJSONArray("accepted")
        return PhotoBatch(
            id = value.getString("id"),
            ticketId = value.getString("ticketId"),
            routeId = value.getString("routeId"),
            actorScope = value.getString("actorScope"),
            comment = value.getString("comment"),
            signature = value.getString("signature"),
            transport = PhotoBatchTransport.valueOf(value.getString("transport")),
            acceptedIndices = List(acceptedArray.length()) { index -> acceptedArray.getInt(index) }.toSet(),
            apiAcceptanceUncertain = value.getBoolean("uncertain"),
            completed = value.getBoolean("completed"),
            acknowledged = value.optBoolean("acknowledged", false),
            generation = value.optLong("generation", 0),
            files = List(filesArray.length()) { index ->
                filesArray.getJSONObject(index).let { file ->
                    PhotoBatchFile(file.getString("name"), file.getString("mime"), file.getString("path"), file.getString("fingerprint"))
                }
            },
        )
    }

    private fun generation(): Long = preferences.getLong("generation", 0)

    companion object {
        const val MAX_PHOTO_BYTES = 2 * 1024 * 1024
        const val MAX_PHOTO_COUNT = 10
        private val IMAGE_MIME_TYPES = setOf("image/jpeg", "image/jpg", "image/png", "image/webp", "image/heic", "image/heif", "image/gif", "image/bmp")
        // Because the lock is on the companion, every PhotoBatchStore instance shares it.
        internal val lock = Any()
        private fun digest(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString(separator = "") { "%02x".format(it) }
    }
}
