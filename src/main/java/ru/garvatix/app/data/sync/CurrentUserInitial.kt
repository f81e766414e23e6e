/*
 * Uppercases a name's first character with the root locale; an empty name yields empty.
 */
package ru.garvatix.app.data.sync

import java.util.Locale

object CurrentUserInitial : (String) -> CharSequence {
  override fun invoke(name: String): CharSequence {
    return name.take(1).uppercase(Locale.ROOT)
  }
}
