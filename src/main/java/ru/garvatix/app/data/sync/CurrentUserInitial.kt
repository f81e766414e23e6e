package ru.garvatix.app.data.sync

import java.util.Locale

object CurrentUserInitial : Function1<String, CharSequence> {
  override fun invoke(it: String): CharSequence {
    // Uppercases only the first character with Locale.ROOT. Empty input gives an empty result.
    return it.take(1).uppercase(Locale.ROOT)
  }
}
