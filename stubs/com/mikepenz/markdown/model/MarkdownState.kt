// Stand-in for com.mikepenz.markdown.model (multiplatform-markdown-renderer), which no registry here
// serves: the parsed-document state and the typography that ui/AssistantReply.kt hands to Markdown;
// parsing is done by org.commonmark.
package com.mikepenz.markdown.model

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.commonmark.node.Node
import org.commonmark.parser.Parser

/** The text styles each Markdown element is drawn with. */
@Stable
class MarkdownTypography(
    val h1: TextStyle,
    val h2: TextStyle,
    val h3: TextStyle,
    val h4: TextStyle,
    val h5: TextStyle,
    val h6: TextStyle,
    val paragraph: TextStyle,
    val code: TextStyle,
    val inlineCode: TextStyle,
    val quote: TextStyle,
    val list: TextStyle,
    val link: TextStyle,
)

/** Where parsing of one content string stands. */
sealed interface MarkdownResult {
    data object Loading : MarkdownResult
    class Success(val document: Node) : MarkdownResult
    class Error(val cause: Throwable) : MarkdownResult
}

@Stable
class MarkdownState internal constructor(val content: String, initial: MarkdownResult) {
    var result: MarkdownResult by mutableStateOf(initial)
        internal set

    internal fun parse() {
        result = try {
            MarkdownResult.Success(parser.parse(content))
        } catch (error: Exception) {
            MarkdownResult.Error(error)
        }
    }

    private companion object {
        /**
         * This parser is core CommonMark only, so GFM tables and strikethrough stay plain text,
         * unlike the library, whose default flavour is GFM.
         */
        val parser: Parser = Parser.builder().build()
    }
}

/**
 * Parses [content] once per distinct string: in composition when [immediate], otherwise off the
 * main thread, showing the loading state until it is done.
 */
@Composable
fun rememberMarkdownState(content: String, immediate: Boolean = false): MarkdownState {
    val state = remember(content, immediate) {
        MarkdownState(content, MarkdownResult.Loading).also { if (immediate) it.parse() }
    }
    if (!immediate) {
        LaunchedEffect(state) { withContext(Dispatchers.Default) { state.parse() } }
    }
    return state
}
