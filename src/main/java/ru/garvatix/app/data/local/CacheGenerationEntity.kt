package ru.garvatix.app.data.local

/**
 * The defaults describe a single row with id 1, starting at generation 0.
 */
data class CacheGenerationEntity(
    val id: Int = 1,
    val generation: Long = 0,
)
