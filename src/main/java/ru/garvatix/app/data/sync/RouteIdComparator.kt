package ru.garvatix.app.data.sync

class RouteIdComparator<T>(
    private val previousComparator: Comparator<Any?>,
) : Comparator<Any?> {
  override fun compare(a: Any?, b: Any?): Int {
    val result: Int = previousComparator.compare(a, b)
    // Last tiebreak by routeId, applied only when earlier keys are equal.
    return if (result != 0) result else compareValues((a as MailRouteConfig).routeId, (b as MailRouteConfig).routeId)
  }
}
