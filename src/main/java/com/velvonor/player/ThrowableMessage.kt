package com.velvonor.player

/**
 * Returns the throwable's message as is, which may be null.
 */
private val Throwable.throwableMessage: String?
    get() = message
