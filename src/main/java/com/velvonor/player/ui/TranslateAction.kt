package com.velvonor.player.ui

class TranslateAction(
) : suspend () -> Unit {
    /**
     * Has an empty body, so invoking it returns at once with no effect.
     */
    override suspend fun invoke() {
    }
}
