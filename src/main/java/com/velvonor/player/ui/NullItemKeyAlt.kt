/*
 * Key function that returns null for every item, whatever it holds.
 */
package com.velvonor.player.ui

private object NullItemKeyAlt : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
