/*
 * Holds one displayed entry with its delete callback; date defaults to 0.
 */
package com.garsanix.dzbrowser.ui

data class LibItem(val title: String, val url: String, val subtitle: String, val date: Long = 0, val onDelete: () -> Unit)
