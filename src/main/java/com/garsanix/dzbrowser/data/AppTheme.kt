package com.garsanix.dzbrowser.data

/** Thème de l'application : celui du système, clair ou sombre. */
enum class AppTheme { SYSTEM, LIGHT, DARK }
