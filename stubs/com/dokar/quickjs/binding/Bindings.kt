// Stand-in for com.dokar.quickjs.binding (quickjs-kt), which no registry here serves: the typed
// function and asyncFunction that sources/ScriptEvaluation.kt uses, bound into the GraalJS context.
package com.dokar.quickjs.binding

import com.dokar.quickjs.QuickJs

/** Defines a function on 'globalThis' that takes one argument of type [T]. */
inline fun <reified T : Any, R> QuickJs.function(name: String, crossinline block: (T) -> R) {
    define(name, T::class.javaObjectType) { block(it as T) }
}

/** Defines an async function on 'globalThis' that takes one argument of type [T] and returns a Promise. */
inline fun <reified T : Any, R> QuickJs.asyncFunction(name: String, crossinline block: suspend (T) -> R) {
    defineAsync(name, T::class.javaObjectType) { block(it as T) }
}
