/*
 * Provides the app's Material 3 theme from two fixed color schemes, one light and one dark.
 * DzTheme chooses between them using the store's appTheme, and falls back to the system dark
 * setting for SYSTEM. It also passes each change of the system setting to the store and then asks
 * the store to apply night mode.
 */
package com.garsanix.dzbrowser.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.Color

import com.garsanix.dzbrowser.data.AppTheme
import com.garsanix.dzbrowser.data.BrowserStore

/**
 * Roles not named here keep the lightColorScheme defaults.
 */
private val Light = lightColorScheme(
    primary = Brand.green,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD7F3E7),
    onPrimaryContainer = Color(0xFF00382A),
    secondary = Brand.blue,
    secondaryContainer = Color(0xFFDDE8FF),
    background = Color(0xFFF4F6F5),
    surface = Color(0xFFF4F6F5),
    error = Brand.red,
    surfaceContainer = Color.White,
    surfaceContainerHigh = Color(0xFFEDF1EF),
    surfaceContainerLow = Color.White,
)

/**
 * Uses only literal colors, unlike Light, which draws primary, secondary and error from Brand.
 */
private val Dark = darkColorScheme(
    primary = Color(0xFF3CCB8F),
    onPrimary = Color(0xFF00382A),
    primaryContainer = Color(0xFF0F3B2D),
    onPrimaryContainer = Color(0xFFBDF2DA),
    secondary = Color(0xFF7FA8FF),
    secondaryContainer = Color(0xFF1A2B4F),
    background = Color(0xFF0B100E),
    surface = Color(0xFF0B100E),
    error = Color(0xFFFF6B78),
    surfaceContainer = Color(0xFF151C19),
    surfaceContainerHigh = Color(0xFF1C2421),
    surfaceContainerLow = Color(0xFF131A17),
)

@Composable
fun DzTheme(store: BrowserStore, content: @Composable () -> Unit) {
    val systemDark = isSystemInDarkTheme()
    // Tell the store about the system setting so it can reapply the night mode
    LaunchedEffect(systemDark) {
        store.setSystemIsDark(systemDark)
        store.applyNightMode()
    }
    // SYSTEM uses the value read during this composition rather than waiting for the effect;
    // because there is no else branch, any new AppTheme value must be handled here.
    val dark = when (store.appTheme) {
        AppTheme.SYSTEM -> systemDark
        AppTheme.LIGHT -> false
        AppTheme.DARK -> true
    }
    MaterialTheme(colorScheme = if (dark) Dark else Light, content = content)
}
