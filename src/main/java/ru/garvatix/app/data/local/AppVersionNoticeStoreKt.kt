@file:JvmName("AppVersionNoticeStoreKt")

package ru.garvatix.app.data.local

internal fun parseVersion(version: String): List<Int>? {
    val parts = version.trim().split('.')
    // Accepts digits and dots only, so "1..2", "", "-1" or "v2" give null.
    if (parts.any { part -> part.isEmpty() || part.any { it !in '0'..'9' } }) return null
    // Parts too large for Int also give null.
    return parts.map { it.toIntOrNull() ?: return null }
}

fun isRemoteVersionNewer(remoteVersion: String, currentVersion: String): Boolean {
    val remote = parseVersion(remoteVersion) ?: return false
    val current = parseVersion(currentVersion) ?: return false
    val max = maxOf(remote.size, current.size)
    // Missing trailing parts count as 0
    for (index in 0 until max) {
        val difference = remote.getOrElse(index) { 0 }.compareTo(current.getOrElse(index) { 0 })
        if (difference != 0) return difference > 0
    }
    return false
}
