package ru.garvatix.app.ui

import ru.garvatix.app.data.AppSnapshot

/**
 * Not a suspend function type, so a block of this type cannot call suspend functions directly.
 */
internal typealias RefreshBlock = () -> AppSnapshot

/** Оборачивает блок обновления в отложенный вызов. */
internal fun wrapRefreshBlock(refreshBlock: RefreshBlock): RefreshBlock = { refreshBlock() }
