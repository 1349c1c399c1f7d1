/*
 * Builds a CSS stylesheet string from the IDE color scheme, console font metrics and web console
 * view settings. convertIDEStylesToCss writes three sections into one shared StringBuilder: a rule
 * per console content type, then font, background, prompt icon and selection rules, then display
 * rules that show or hide each log level. Content type rules use class names made by
 * getSelectorName. The class rule and the inline style both get their color, font and decoration
 * properties from attributesToCss.
 */
package com.intellij.javascript.debugger.console

import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.icons.AllIcons
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.markup.EffectType
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.util.IconUtil
import java.awt.Color
import java.awt.Font
import java.awt.FontMetrics
import java.util.Locale

// Characters that are not allowed in a CSS class selector
private val invalidChar = "[~!@$%^&*()+=,./';:\"?><\\[\\]{}|`#\\\\\\s]".toRegex()
/**
 * The type's string is lowercased and every character outside a valid class name becomes "_", so a
 * hypothetical "Log Output" gives "_log_output". The leading "_" keeps the name from starting with
 * a digit.
 */
fun getSelectorName(contentType: ConsoleViewContentType) = "_" + invalidChar.replace(contentType.toString().lowercase(Locale.getDefault()), "_")

/**
 * Later rules in the string come after earlier ones in the cascade, so at equal specificity the
 * settings rules win over content type rules.
 */
fun convertIDEStylesToCss(defaultSelector: String, scheme: EditorColorsScheme, fontMetrics: FontMetrics, settings: WebConsoleViewSettings): String {
  val sb = StringBuilder()
  addConsoleViewContentTypes(sb)
  addEditorStyles(defaultSelector, scheme, sb, fontMetrics)
  addSettings(settings, sb)
  return sb.toString()
}

/**
 * Each of the six flags becomes its own class rule, so an element carrying one of these classes is
 * hidden when the flag is false.
 */
internal fun addSettings(settings: WebConsoleViewSettings, sb: StringBuilder) {
  setDisplay(sb, "level-error", settings.showErrors)
  setDisplay(sb, "level-warning", settings.showWarnings)
  setDisplay(sb, "level-info", settings.showInfo)
  setDisplay(sb, "level-log", settings.showLog)
  setDisplay(sb, "level-debug", settings.showDebug)
  setDisplay(sb, "source-network", settings.showNetwork)
}

/**
 * A true flag gives "display: block;" and a false flag gives "display: none;".
 */
private fun setDisplay(sb: StringBuilder, selector: String, value: Boolean) {
  sb.append(""".$selector { """)
  sb.append("display: ${if (value) "block" else "none"};")
  sb.append("} ")
}

private fun addEditorStyles(defaultSelector: String, scheme: EditorColorsScheme, sb: StringBuilder, fontMetrics: FontMetrics) {
  // The @font-face lists two sources in turn: a file named after the console font, then one named
  // after the PostScript name of the plain console font. The browser uses the second if the first
  // cannot be loaded.
  sb.append(
    """
    @font-face {
      font-family: '${scheme.consoleFontName}';
      src:
        url('fonts/${scheme.consoleFontName}.ttf') format("truetype"),
        url('fonts/${scheme.getFont(EditorFontType.CONSOLE_PLAIN).psName}.ttf') format("truetype");
    }
  """.trimIndent())
  val consoleFontName = scheme.consoleFontName
  val size = fontMetrics.font.size
  // With a font height of 16 and a line spacing of 1.2, this gives 19.2px. The same value also
  // sets min-height, so empty lines keep their height.
  val lineHeight = getLineHeight(fontMetrics, scheme)
  val defaultBackground = scheme.defaultBackground

  sb.append(
    """
    .$defaultSelector {
      font-family:  ${consoleFontName};
      font-size:    ${size}px;
      line-height:  ${lineHeight}px;
      min-height:   ${lineHeight}px;
    }
    body {  
      background-color: ${colorToCss(defaultBackground)};
    }
  """.trimIndent())


  val promptIcon = AllIcons.Debugger.PromptInput
  // The icon is scaled by the font ascent so that the prompt icon matches the console text size.
  val scaledIcon = IconUtil.scaleByFont(promptIcon, null, fontMetrics.ascent)
  sb.append(
    """
    .icon {
      background-size: ${scaledIcon.iconWidth}px ${scaledIcon.iconHeight}px;
      width: ${scaledIcon.iconWidth}px;
      height: ${scaledIcon.iconHeight}px;
    }
  """.trimIndent())

  // When a selection color is missing, the property becomes an empty string and the rule is left
  // without it. The !important flag lets selection colors override the content type colors.
  val selectionBackground = scheme.getColor(EditorColors.SELECTION_BACKGROUND_COLOR)?.let { "background-color: ${colorToCss(it)} !important;" }
                            ?: ""
  val selectionForeground = scheme.getColor(EditorColors.SELECTION_FOREGROUND_COLOR)?.let { "color: ${colorToCss(it)} !important;" }
                            ?: ""
  sb.append(
    """
    .selected, .selected * {
        $selectionBackground
        $selectionForeground
    }
  """.trimIndent())

}

private fun getLineHeight(fontMetrics: FontMetrics, scheme: EditorColorsScheme): Float = fontMetrics.height * scheme.consoleLineSpacing

private fun addConsoleViewContentTypes(sb: StringBuilder) {
  val normalOutputSelector = getSelectorName(ConsoleViewContentType.NORMAL_OUTPUT)
  sb.append(textAttributesToCss(normalOutputSelector, ConsoleViewContentType.NORMAL_OUTPUT.attributes))
  val errorSelector = getSelectorName(ConsoleViewContentType.LOG_ERROR_OUTPUT)
  sb.append(textAttributesToCss(errorSelector, ConsoleViewContentType.LOG_ERROR_OUTPUT.attributes))
  val warningSelector = getSelectorName(ConsoleViewContentType.LOG_WARNING_OUTPUT)
  sb.append(textAttributesToCss(warningSelector, ConsoleViewContentType.LOG_WARNING_OUTPUT.attributes))
  val debugSelector = getSelectorName(ConsoleViewContentType.LOG_DEBUG_OUTPUT)
  sb.append(textAttributesToCss(debugSelector, ConsoleViewContentType.LOG_DEBUG_OUTPUT.attributes))
  val infoSelector = getSelectorName(ConsoleViewContentType.LOG_INFO_OUTPUT)
  sb.append(textAttributesToCss(infoSelector, ConsoleViewContentType.LOG_INFO_OUTPUT.attributes))
  val inputSelector = getSelectorName(ConsoleViewContentType.USER_INPUT)
  sb.append(textAttributesToCss(inputSelector, ConsoleViewContentType.USER_INPUT.attributes))
  val systemSelector = getSelectorName(ConsoleViewContentType.SYSTEM_OUTPUT)
  sb.append(textAttributesToCss(systemSelector, ConsoleViewContentType.SYSTEM_OUTPUT.attributes))


  // Registered types are appended after the seven built-in ones. A type with the same selector
  // adds a later rule, which overrides the earlier one.
  ConsoleViewContentType.getRegisteredTypes().forEach { contentType ->
    val selectorName = getSelectorName(contentType)
    sb.append(textAttributesToCss(selectorName, contentType.attributes))
  }
}

fun textAttributesToCss(selectorName: String, attr: TextAttributes): String {
  val sb = StringBuilder()
  sb.append(""".$selectorName { """)
  attributesToCss(sb, attr)
  sb.append(" } ")
  return sb.toString()
}

fun textAttributesToInlineCss(attr: TextAttributes) = StringBuilder().apply { attributesToCss(this, attr) }.toString()

private fun attributesToCss(sb: StringBuilder, attr: TextAttributes) {
  // A null foreground or background color writes nothing. The font property is always written.
  attr.foregroundColor?.let {
    sb.append(" color: ${colorToCss(it)};")
  }

  attr.backgroundColor?.let {
    sb.append(" background-color: ${colorToCss(it)};")
  }

  sb.append(" ${fontTypeToCss(attr.fontType)};")

  // Underscore and strikeout effects give "underline line-through", other effect types are
  // dropped, and when none remain the property is left out.
  val textDecorationLines = attr.flyweight.allEffects.keys.mapNotNull(::effectTypeToTextDecorationLine).joinToString(" ")
  if (textDecorationLines.isNotEmpty()) {
    sb.append(" text-decoration-line: $textDecorationLines;")
  }
}

/**
 * CSS alpha is 0-1, e.g. opaque red becomes "rgba(255, 0, 0, 1.0)".
 */
fun colorToCss(c: Color) = "rgba(${c.red}, ${c.green}, ${c.blue}, ${c.alpha / 255f})"

/**
 * Font.BOLD or Font.ITALIC equals 3, so a bold italic font gets both properties. Any other value
 * falls back to normal weight. The result has no trailing semicolon because the caller adds it.
 */
fun fontTypeToCss(fontType: Int) =
  when (fontType) {
    Font.PLAIN -> "font-weight: normal"
    Font.BOLD -> "font-weight: bold"
    Font.ITALIC -> "font-style: italic"
    Font.BOLD or Font.ITALIC -> "font-weight: bold; font-style: italic"
    else -> "font-weight: normal"
  }

fun effectTypeToTextDecorationLine(effectType: EffectType) =
  when (effectType) {
    EffectType.LINE_UNDERSCORE -> "underline"
    EffectType.STRIKEOUT -> "line-through"
    else -> null
  }
