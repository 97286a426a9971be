/*
 * Maps a list position to the content type computed for the item there.
 */
package com.garsanix.dzbrowser.ui

private class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
