/*
 * Fixed opaque colors, written as 0xAARRGGBB literals with full alpha, that other code can
 * reference by name.
 */
package ru.garvatix.app.ui.theme

import androidx.compose.ui.graphics.Color

// Brand palette
val EadsGold = Color(0xFFFFBE0E)
val EadsGoldDark = Color(0xFFF9A602)
val EadsOrange = Color(0xFFF96C04)
val EadsBlack = Color(0xFF101010)
val EadsGraphite = Color(0xFF3A3A3A)
val EadsWarmGray = Color(0xFFF7F8FA)
val EadsCard = Color(0xFFFFFFFF)
val EadsBorder = Color(0xFFE2E6EA)
val EadsMuted = Color(0xFF6F7782)
val EadsSuccess = Color(0xFF2E7D32)
