/*
 * Orders routes by the priority mapped to their route id, ascending: with {a=1, b=5}, a precedes
 * b.
 */
package ru.garvatix.app.data.sync

class RoutePriorityComparator(
    private val priorities: Map<String, Int>,
) : Comparator<MailRouteConfig> {
  override fun compare(a: MailRouteConfig, b: MailRouteConfig): Int {
    // Маршруты без приоритета уходят в конец
    return compareValues(priorities.get(a.routeId) ?: Int.MAX_VALUE,
        priorities.get(b.routeId) ?: Int.MAX_VALUE)
  }
}
