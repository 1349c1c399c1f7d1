/*
 * Converts editor colour scheme attributes and console view settings into CSS text for the web
 * console, checking exact fragments.
 */
package com.intellij.javascript.debugger.console

import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.markup.EffectType
import com.intellij.openapi.editor.markup.TextAttributes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage

class StylesConversionTest {
  @Test
  fun schemeContentTypesAndSettingsBecomeCss() {
    // Takes font metrics from an off-screen image's graphics, so no window is needed; the expected
    // line height is 1.2 times metrics.height.
    val metrics = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(Font(Font.MONOSPACED, Font.PLAIN, 13))
    // With showWarnings false, the level-warning rule becomes display: none.
    val css = convertIDEStylesToCss("console", EditorColorsManager.getInstance().globalScheme, metrics, WebConsoleViewSettings().apply { showWarnings = false })
    assertTrue(css, css.startsWith("._normal_output {  color: rgba(0, 0, 0, 1.0); font-weight: normal; } "))
    assertTrue(css, css.contains("._log_debug_output {  color: rgba(128, 128, 128, 1.0); font-style: italic; } "))
    assertTrue(css, css.contains("font-size:    13px;\n  line-height:  ${metrics.height * 1.2f}px;"))
    assertTrue(css, css.contains("background-color: rgba(255, 255, 255, 1.0);"))
    assertTrue(css, css.endsWith(".level-error { display: block;} .level-warning { display: none;} .level-info { display: block;} " +
                                 ".level-log { display: block;} .level-debug { display: none;} .source-network { display: block;} "))
  }

  @Test
  fun attributesColorsFontTypesAndSelectors() {
    // Alpha 51 of 255 gives 0.2, the strikeout effect becomes line-through, and Font.BOLD or
    // Font.ITALIC gives both bold and italic.
    assertEquals("._x {  color: rgba(255, 0, 0, 0.2); background-color: rgba(0, 0, 255, 1.0); font-weight: bold; font-style: italic; text-decoration-line: line-through; } ",
                 textAttributesToCss("_x", TextAttributes(Color(255, 0, 0, 51), Color.BLUE, Color.BLACK, EffectType.STRIKEOUT, Font.BOLD or Font.ITALIC)))
    // Null foreground and background produce no colour entries, and the boxed effect adds no
    // decoration.
    assertEquals("._x {  font-weight: normal; } ", textAttributesToCss("_x", TextAttributes(null, null, Color.BLACK, EffectType.BOXED, 0)))
    assertEquals("font-style: italic", fontTypeToCss(Font.ITALIC))
    // 8 is neither the bold nor the italic bit and comes out as normal weight.
    assertEquals("font-weight: normal", fontTypeToCss(8))
    // The name is lowercased, and here '.', ' ', '#' and '!' each become an underscore, with one
    // more underscore in front.
    assertEquals("_my_type__1_", getSelectorName(ConsoleViewContentType("My.Type #1!", TextAttributes())))
  }
}
