package ru.garvatix.app.data.sync

object HistoryLineTrimmer : Function1<String, String> {
  override fun invoke(it: String): String {
    // Trims only leading and trailing whitespace. Inner spacing is kept unchanged.
    return "$it".trim()
  }
}
