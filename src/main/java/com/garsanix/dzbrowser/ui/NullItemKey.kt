/*
 * A function that ignores its argument and always returns null.
 */
package com.garsanix.dzbrowser.ui

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
