/*
 * Chains after a previous route comparator and compares route ids only when it reports a tie.
 */
package ru.garvatix.app.data.sync

class RouteIdComparator(
    private val previousComparator: Comparator<MailRouteConfig>,
) : Comparator<MailRouteConfig> {
  override fun compare(a: MailRouteConfig, b: MailRouteConfig): Int {
    val result: Int = previousComparator.compare(a, b)
    return if (result != 0) result else compareValues(a.routeId, b.routeId)
  }
}
