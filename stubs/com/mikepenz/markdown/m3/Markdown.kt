// Stand-in for com.mikepenz.markdown.m3 (multiplatform-markdown-renderer), which no registry here
// serves: Markdown and markdownTypography as ui/AssistantReply.kt calls them, drawing the
// org.commonmark tree with Material 3 text; links open through LocalUriHandler.
package com.mikepenz.markdown.m3

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.mikepenz.markdown.model.MarkdownResult
import com.mikepenz.markdown.model.MarkdownState
import com.mikepenz.markdown.model.MarkdownTypography
import org.commonmark.node.BlockQuote
import org.commonmark.node.BulletList
import org.commonmark.node.Code
import org.commonmark.node.Emphasis
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.HardLineBreak
import org.commonmark.node.Heading
import org.commonmark.node.HtmlBlock
import org.commonmark.node.HtmlInline
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.Link
import org.commonmark.node.ListBlock
import org.commonmark.node.Node
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.ThematicBreak
import org.commonmark.node.Text as TextNode

@Composable
fun markdownTypography(
    h1: TextStyle = MaterialTheme.typography.displayLarge,
    h2: TextStyle = MaterialTheme.typography.displayMedium,
    h3: TextStyle = MaterialTheme.typography.displaySmall,
    h4: TextStyle = MaterialTheme.typography.headlineMedium,
    h5: TextStyle = MaterialTheme.typography.headlineSmall,
    h6: TextStyle = MaterialTheme.typography.titleLarge,
    paragraph: TextStyle = MaterialTheme.typography.bodyLarge,
    code: TextStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
    inlineCode: TextStyle = paragraph.copy(fontFamily = FontFamily.Monospace),
    quote: TextStyle = MaterialTheme.typography.bodyMedium.copy(fontStyle = FontStyle.Italic),
    list: TextStyle = MaterialTheme.typography.bodyLarge,
    link: TextStyle = paragraph.copy(fontWeight = FontWeight.Bold, textDecoration = TextDecoration.Underline),
): MarkdownTypography = MarkdownTypography(h1, h2, h3, h4, h5, h6, paragraph, code, inlineCode, quote, list, link)

/** Draws the parsed document; [loading] and [error] get the modifier while it is not ready or failed. */
@Composable
fun Markdown(
    markdownState: MarkdownState,
    typography: MarkdownTypography = markdownTypography(),
    modifier: Modifier = Modifier,
    loading: @Composable (Modifier) -> Unit = { Text(markdownState.content, it) },
    error: @Composable (Modifier) -> Unit = { Text(markdownState.content, it) },
) {
    // While loading or after an error this stub shows the raw content as text by default, where
    // the library's defaults draw an empty Box.
    when (val result = markdownState.result) {
        MarkdownResult.Loading -> loading(modifier)
        is MarkdownResult.Error -> error(modifier)
        is MarkdownResult.Success -> Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Blocks(result.document, typography)
        }
    }
}

@Composable
private fun Blocks(parent: Node, typography: MarkdownTypography) {
    var node = parent.firstChild
    while (node != null) {
        Block(node, typography)
        node = node.next
    }
}

@Composable
private fun Block(node: Node, typography: MarkdownTypography) {
    when (node) {
        is Heading -> InlineText(node, when (node.level) {
            1 -> typography.h1
            2 -> typography.h2
            3 -> typography.h3
            4 -> typography.h4
            5 -> typography.h5
            else -> typography.h6
        }, typography)
        is Paragraph -> InlineText(node, typography.paragraph, typography)
        is BulletList, is OrderedList -> ListItems(node as ListBlock, typography)
        is FencedCodeBlock -> CodeBlock(node.literal, typography)
        is IndentedCodeBlock -> CodeBlock(node.literal, typography)
        is HtmlBlock -> Text(node.literal.trimEnd(), style = typography.paragraph)
        is BlockQuote -> Row(Modifier.fillMaxWidth()) {
            Surface(Modifier.width(3.dp).padding(vertical = 2.dp), color = MaterialTheme.colorScheme.outlineVariant) {}
            Column(Modifier.padding(start = 10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Blocks(node, typography.withParagraph(typography.quote))
            }
        }
        is ThematicBreak -> HorizontalDivider()
        else -> Blocks(node, typography)
    }
}

@Composable
private fun ListItems(list: ListBlock, typography: MarkdownTypography) {
    val inner = typography.withParagraph(typography.list)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        var number = (list as? OrderedList)?.startNumber ?: 1
        var item = list.firstChild
        while (item != null) {
            val marker = if (list is OrderedList) "${number++}${list.delimiter}" else "•"
            Row {
                Text(marker, Modifier.padding(end = 8.dp), style = typography.list)
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) { Blocks(item, inner) }
            }
            item = item.next
        }
    }
}

@Composable
private fun CodeBlock(code: String, typography: MarkdownTypography) {
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(8.dp), MaterialTheme.colorScheme.surfaceVariant) {
        Text(code.trimEnd('\n'), Modifier.padding(10.dp), style = typography.code)
    }
}

@Composable
private fun InlineText(node: Node, style: TextStyle, typography: MarkdownTypography) {
    val uriHandler = LocalUriHandler.current
    val codeBackground = MaterialTheme.colorScheme.surfaceVariant
    val text = buildAnnotatedString { inlines(node, typography, uriHandler, codeBackground) }
    Text(text, style = style)
}

private fun AnnotatedString.Builder.inlines(parent: Node, typography: MarkdownTypography, uriHandler: UriHandler, codeBackground: Color) {
    var node = parent.firstChild
    while (node != null) {
        when (node) {
            is TextNode -> append(node.literal)
            is Code -> withStyle(typography.inlineCode.toSpanStyle().copy(background = codeBackground)) { append(node.literal) }
            is Emphasis -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { inlines(node, typography, uriHandler, codeBackground) }
            is StrongEmphasis -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { inlines(node, typography, uriHandler, codeBackground) }
            is Link -> {
                val url = node.destination
                val link = LinkAnnotation.Url(url, TextLinkStyles(typography.link.toSpanStyle())) { uriHandler.openUri(url) }
                withLink(link) { inlines(node, typography, uriHandler, codeBackground) }
            }
            is SoftLineBreak -> append(' ')
            is HardLineBreak -> append('\n')
            is HtmlInline -> append(node.literal)
            else -> inlines(node, typography, uriHandler, codeBackground)
        }
        node = node.next
    }
}

private fun MarkdownTypography.withParagraph(style: TextStyle) =
    MarkdownTypography(h1, h2, h3, h4, h5, h6, style, code, inlineCode, quote, list, link)
