/*
 * A no-argument callback that, when run, stores its row in the shared mutable state.
 */
package com.garsanix.dzbrowser.ui

import androidx.compose.runtime.MutableState

private class MenuForRowAction(
    private val row: LibItem,
    private val menuFor: MutableState<LibItem?>,
) : () -> Unit {
    override fun invoke() {
        // Overwrites any earlier row, so the state holds only the latest one.
        menuFor.value = row
    }
}
