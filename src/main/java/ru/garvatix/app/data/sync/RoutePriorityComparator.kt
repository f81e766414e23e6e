package ru.garvatix.app.data.sync

class RoutePriorityComparator<T>(
    private val priorities: Map<String, Int>,
) : Comparator<Any?> {
  override fun compare(a: Any?, b: Any?): Int {
    // Маршруты без приоритета уходят в конец
    return compareValues(priorities.get((a as MailRouteConfig).routeId) ?: Int.MAX_VALUE,
        priorities.get((b as MailRouteConfig).routeId) ?: Int.MAX_VALUE)
  }
}
