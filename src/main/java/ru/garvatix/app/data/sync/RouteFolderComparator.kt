/*
 * Chains after a previous route comparator and compares folders only when it reports a tie.
 */
package ru.garvatix.app.data.sync

class RouteFolderComparator(
    private val previousComparator: Comparator<MailRouteConfig>,
) : Comparator<MailRouteConfig> {
  override fun compare(a: MailRouteConfig, b: MailRouteConfig): Int {
    val result: Int = previousComparator.compare(a, b)
    return if (result != 0) result else compareValues(a.folder, b.folder)
  }
}
