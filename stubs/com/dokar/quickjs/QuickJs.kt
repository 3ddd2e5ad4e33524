// Stand-in for com.dokar.quickjs (quickjs-kt), which no registry here serves: only the members that
// sources/ScriptEvaluation.kt uses, with the JavaScript run by GraalJS instead of QuickJS.
package com.dokar.quickjs

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.graalvm.polyglot.Context
import org.graalvm.polyglot.Engine
import org.graalvm.polyglot.PolyglotException
import org.graalvm.polyglot.Source
import org.graalvm.polyglot.Value
import org.graalvm.polyglot.proxy.ProxyExecutable

class QuickJs private constructor(private val jobDispatcher: CoroutineDispatcher) {
    /** Bytes; caps the longest string and typed array, as GraalJS has no heap cap per context. */
    var memoryLimit: Long = -1
    /** Bytes of stack for the thread that runs the JavaScript. */
    var maxStackSize: Long = 512L * 1024
    /** JavaScript running time allowed to one evaluate; waits on async functions do not count. */
    var evaluationTimeoutMillis: Long = 0

    private class Binding(val type: Class<*>, val block: (Any?) -> Any?, val suspending: (suspend (Any?) -> Any?)?)

    private val bindings = LinkedHashMap<String, Binding>()
    private var thread: ExecutorCoroutineDispatcher? = null
    @Volatile private var context: Context? = null
    @Volatile private var closed = false

    @PublishedApi
    internal fun define(name: String, type: Class<*>, block: (Any?) -> Any?) {
        bindings[name] = Binding(type, block, null)
    }

    @PublishedApi
    internal fun defineAsync(name: String, type: Class<*>, block: suspend (Any?) -> Any?) {
        bindings[name] = Binding(type, { null }, block)
    }

    @PublishedApi
    internal suspend fun <T> evaluate(code: String, fileName: String, type: Class<T>): T {
        check(!closed) { "QuickJs is closed" }
        // One thread per instance, made with the stack size asked for, runs all of its JavaScript.
        val engineThread = thread ?: Executors.newSingleThreadExecutor { task ->
            Thread(null, task, "quickjs-stand-in", maxStackSize).apply { isDaemon = true }
        }.asCoroutineDispatcher().also { thread = it }
        val jobs = SupervisorJob(currentCoroutineContext()[Job])
        return try {
            coroutineScope {
                val work = async(engineThread) { run(code, fileName, type, CoroutineScope(jobDispatcher + jobs)) }
                try {
                    work.await()
                } catch (cancelled: CancellationException) {
                    // The caller gave up: stop JavaScript that is still running on the engine thread.
                    context?.close(true)
                    throw cancelled
                }
            }
        } finally {
            jobs.cancel()
        }
    }

    private suspend fun <T> run(code: String, fileName: String, type: Class<T>, jobs: CoroutineScope): T {
        val js = context ?: Context.newBuilder("js").engine(engine)
            .apply {
                if (memoryLimit > 0) {
                    // GraalJS on a stock JVM has no heap cap per context: the limit bounds the longest
                    // string and typed array instead, and the timeout bounds how much more can grow.
                    allowExperimentalOptions(true)
                    option("js.string-length-limit", (memoryLimit / 2).coerceAtMost(Int.MAX_VALUE - 8L).toString())
                    option("js.max-typed-array-length", memoryLimit.coerceAtMost(Int.MAX_VALUE - 8L).toString())
                }
            }
            .build().also { context = it }
        val newError = js.eval("js", "(message) => new Error(message)")
        val raise = js.eval("js", "(message) => { throw new Error(message) }")
        // Async functions hand their outcome back through this queue, so only the engine thread
        // touches the context; running counts the calls still out.
        val pending = Channel<() -> Unit>(Channel.UNLIMITED)
        var running = 0
        var spent = 0L
        val timedOut = AtomicBoolean()
        fun <R> turn(block: () -> R): R {
            val start = System.nanoTime()
            val watchdog = if (evaluationTimeoutMillis > 0) {
                watchdogs.schedule(
                    { timedOut.set(true); js.close(true) },
                    TimeUnit.MILLISECONDS.toNanos(evaluationTimeoutMillis) - spent,
                    TimeUnit.NANOSECONDS,
                )
            } else null
            try {
                return block()
            } finally {
                watchdog?.cancel(false)
                spent += System.nanoTime() - start
            }
        }
        fun argument(binding: Binding, args: Array<out Value>): Any? =
            args.firstOrNull()?.takeUnless(Value::isNull)?.`as`(binding.type)
        val globals = js.getBindings("js")
        bindings.forEach { (name, binding) ->
            val suspending = binding.suspending
            globals.putMember(name, ProxyExecutable { args ->
                val input = argument(binding, args)
                if (suspending == null) {
                    try {
                        binding.block(input)
                    } catch (error: PolyglotException) {
                        throw error
                    } catch (error: Exception) {
                        raise.execute(error.message ?: error.toString())
                    }
                } else {
                    globals.getMember("Promise").newInstance(ProxyExecutable { (resolve, reject) ->
                        running++
                        jobs.launch {
                            val outcome = runCatching { suspending(input) }
                            pending.trySend {
                                running--
                                outcome.fold(
                                    { resolve.execute(it) },
                                    { reject.execute(newError.execute(it.message ?: it.toString())) },
                                )
                            }
                        }
                        null
                    })
                }
            })
        }
        try {
            val result = turn { compile(js, code, fileName)() }
            if (!result.hasMembers() || !result.canInvokeMember("then")) return result.`as`(type)
            // A promise is awaited, running the async functions' outcomes on this thread until it settles.
            var outcome: Result<T>? = null
            turn {
                result.invokeMember(
                    "then",
                    ProxyExecutable { outcome = Result.success(it[0].`as`(type)); null },
                    ProxyExecutable { outcome = Result.failure(IllegalStateException(it[0].toString())); null },
                )
            }
            while (outcome == null) {
                check(running > 0) { "JavaScript promise never settled" }
                turn(pending.receive())
            }
            return outcome!!.getOrThrow()
        } catch (error: Exception) {
            if (timedOut.get()) throw IllegalStateException("JavaScript evaluation timed out after $evaluationTimeoutMillis ms")
            if (error is PolyglotException) {
                throw if (error.isHostException) error.asHostException() else IllegalStateException(error.message)
            }
            throw error
        } finally {
            pending.close()
        }
    }

    /**
     * QuickJS evaluates a global script as async: top-level await works and the value is the last
     * statement's. GraalJS allows await only in modules, so code that does not parse as a script is
     * split at the last ';' followed by an expression and run as the body of an async function that
     * returns that expression, so await works among the statements before it too.
     */
    private fun compile(js: Context, code: String, fileName: String): () -> Value {
        val whole = try {
            js.parse(Source.newBuilder("js", code, fileName).buildLiteral())
        } catch (error: PolyglotException) {
            if (!error.isSyntaxError) throw error
            var end = code.length
            // Only the last 256 ';' are tried as split points. A script that needs an earlier
            // split stays a syntax error, whereas QuickJS evaluates any script with top-level
            // await.
            repeat(256) {
                val cut = code.lastIndexOf(';', end - 1)
                if (cut < 0) throw error
                end = cut
                runCatching {
                    js.parse(Source.newBuilder("js", "(async () => (\n${code.substring(cut + 1)}\n))", fileName).buildLiteral())
                }.getOrNull() ?: return@repeat
                val body = "(async () => {${code.substring(0, cut + 1)}\nreturn (\n${code.substring(cut + 1)}\n)})()"
                val wrapped = js.parse(Source.newBuilder("js", body, fileName).buildLiteral())
                return { wrapped.execute() }
            }
            throw error
        }
        return { whole.execute() }
    }

    fun close() {
        closed = true
        context?.close(true)
        thread?.close()
    }

    /**
     * The engine is shared by every instance, and one daemon thread runs the timeouts of all of
     * them.
     */
    companion object {
        private val engine by lazy {
            Engine.newBuilder("js").option("engine.WarnInterpreterOnly", "false").build()
        }
        private val watchdogs = Executors.newSingleThreadScheduledExecutor { task ->
            Thread(task, "quickjs-stand-in-timeout").apply { isDaemon = true }
        }

        fun create(jobDispatcher: CoroutineDispatcher): QuickJs = QuickJs(jobDispatcher)
    }
}

/** Evaluates [code] as a global script and returns its value, awaited when it is a promise. */
suspend inline fun <reified T : Any> QuickJs.evaluate(code: String, filename: String = "main.js"): T =
    evaluate(code, filename, T::class.javaObjectType)
