/*
 * Formats each byte as two lowercase hex digits, so -1 gives ff.
 */
package ru.garvatix.app.ui

internal object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence {
        return "%02x".format(value)
    }
}
