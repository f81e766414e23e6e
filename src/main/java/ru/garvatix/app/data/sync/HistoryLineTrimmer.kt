/*
 * Strips leading and trailing whitespace from a single history line.
 */
package ru.garvatix.app.data.sync

object HistoryLineTrimmer : (String) -> String {
  override fun invoke(line: String): String {
    return line.trim()
  }
}
