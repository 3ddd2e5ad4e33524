/*
 * Runs a source script followed by an expression in a new QuickJS engine and returns the
 * expression's value as a string. The engine gets limits on memory, stack and run time, and host
 * functions for network requests, Base64 and random bytes. A shim is put before the script, and
 * crypto-js too when the script mentions it. The engine is closed on every exit path.
 */
package com.velvonor.player.sources

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.asyncFunction
import com.dokar.quickjs.binding.function
import com.dokar.quickjs.evaluate
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject

internal suspend fun evaluateScript(
    registry: MusicSourceRegistry,
    script: String,
    expression: String,
    networkEnabled: Boolean,
): String {
    // Each call builds its own engine, so no script state carries over to the next evaluation.
    val js = QuickJs.create(Dispatchers.Default)
    try {
        js.memoryLimit = 32L * 1024 * 1024
        js.maxStackSize = 512L * 1024
        js.evaluationTimeoutMillis = 5_000

        js.asyncFunction<String, String>("__sourceRequest") { request ->
            check(networkEnabled) { "安装检查期间不执行网络请求" }
            registry.network.request(JSONObject(request)).toString()
        }
        js.function<String, String>("__sourceBtoa") { text ->
            Base64.getEncoder().encodeToString(text.toByteArray(Charsets.ISO_8859_1))
        }
        js.function<String, String>("__sourceAtob") { encoded ->
            String(Base64.getDecoder().decode(encoded), Charsets.ISO_8859_1)
        }
        js.function<Int, String>("__sourceRandom") { size ->
            require(size in 1..4096) { "随机字节请求过大" }
            val bytes = ByteArray(size)
            SecureRandom().nextBytes(bytes)
            Base64.getEncoder().encodeToString(bytes)
        }

        // Scripts that reference crypto-js get it loaded as a CommonJS-style module.
        val cryptoRuntimeSdk = if (script.contains("crypto-js")) {
            buildString {
                append("var __cryptoModule={exports:{}};")
                // The wrapper gives crypto-js a module object, so it places its exports on
                // __cryptoModule.exports.
                append("(function(module,exports){\n")
                append(MusicSourceRegistry.cryptoScript)
                append("\n})(__cryptoModule,__cryptoModule.exports);\n")
            }
        } else ""
        val wrappedScript = buildString {
            append(MusicSourceRegistry.SHIM).append('\n')
            append(cryptoRuntimeSdk)
            append(script).append('\n')
            // The leading semicolon ends the script's last statement, so the expression is not
            // joined onto it.
            append(';').append(expression)
        }
        return js.evaluate<String>(wrappedScript, "main.js")
    } finally {
        js.close()
    }
}
