package ru.garvatix.app.data.sync

class RouteFolderComparator<T>(
    private val previousComparator: Comparator<Any?>,
) : Comparator<Any?> {
  override fun compare(a: Any?, b: Any?): Int {
    val result: Int = previousComparator.compare(a, b)
    // Ties from previousComparator are ordered by folder in natural string order.
    return if (result != 0) result else compareValues((a as MailRouteConfig).folder, (b as MailRouteConfig).folder)
  }
}
