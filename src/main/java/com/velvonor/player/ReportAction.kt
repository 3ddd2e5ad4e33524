/*
 * Defines a suspendable invoke operator whose body does nothing when called.
 */
package com.velvonor.player

internal class ReportAction {
    suspend operator fun invoke() {
    }
}
