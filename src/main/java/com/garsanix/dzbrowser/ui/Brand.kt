/*
 * Holds the brand's fixed colours and two gradients, plus an eight-colour palette that color()
 * cycles through so any integer maps to a colour.
 */
package com.garsanix.dzbrowser.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Couleurs et dégradés de la marque, regroupés ici pour unifier l'interface.
 */
object Brand {
    val green = Color(0xFF0D9E6E)
    val greenDeep = Color(0xFF055C47)
    val red = Color(0xFFE0384A)
    val gold = Color(0xFFF5AD2E)
    val indigo = Color(0xFF5C5CDB)
    val blue = Color(0xFF1E6BFF)
    val navy = Color(0xFF061430)

    val hero = Brush.linearGradient(listOf(greenDeep, green))
    val shield = Brush.linearGradient(listOf(green, blue))
    private val palette = listOf(green, red, indigo, gold, Color(0xFF1F8CD9), Color(0xFF9E52D1), Color(0xFFF27333), Color(0xFF4D4D57))

    /**
     * floorMod keeps the position within 0..7 even for negative input, so color(9) and color(-7)
     * both give red.
     */
    fun color(index: Int): Color = palette[Math.floorMod(index, palette.size)]
}
