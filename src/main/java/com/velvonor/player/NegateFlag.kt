/*
 * Returns the logical negation of the given flag, so true gives false.
 */
package com.velvonor.player

suspend fun negateFlag(flag: Boolean): Boolean =
    !flag
