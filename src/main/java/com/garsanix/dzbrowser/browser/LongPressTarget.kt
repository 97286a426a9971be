/*
 * Link and image of a long-pressed element; either may be null.
 */
package com.garsanix.dzbrowser.browser

data class LongPressTarget(val link: String?, val image: String?)
