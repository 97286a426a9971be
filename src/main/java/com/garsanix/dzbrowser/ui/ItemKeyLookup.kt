/*
 * Maps a list position to the key computed for the item there.
 */
package com.garsanix.dzbrowser.ui

private class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
