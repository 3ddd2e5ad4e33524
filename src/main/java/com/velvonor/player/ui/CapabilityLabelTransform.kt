/*
 * Exposes sourceCapabilityLabel as a private string-to-CharSequence function value.
 */
package com.velvonor.player.ui

private val capabilityLabelTransform: (String) -> CharSequence = ::sourceCapabilityLabel
