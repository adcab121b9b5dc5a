package iconfont

import core.AppContext
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import com.norvovia.R

/**
 * An icon font: [find] gives the glyph of an icon name, [Icon] draws it.
 */
open class IconFontLoader(glyphs: () -> Map<String, String>, font: () -> FontFamily) {
    private val glyphs by lazy(glyphs)
    private val fontFamily by lazy(font)

    fun find(name: String): String? = glyphs[name]

    @Composable
    fun Icon(name: String, modifier: Modifier, fontSize: TextUnit, tint: Color) {
        val glyph = find(name) ?: return
        Text(text = glyph, modifier = modifier, color = tint, fontSize = fontSize, fontFamily = fontFamily, textAlign = TextAlign.Center)
    }
}

/**
 * The web icon font ("iconbian…" names).
 */
object WebFontLoader : IconFontLoader(
    { mapOf("iconbianwaibulianjie1" to "\u2197", "iconbianshouye" to "\u2302", "iconbiangouwuche" to "\u25A3") },
    { FontFamily(Font(R.font.web_icon_font)) }
)

/**
 * The app's own icon font.
 */
object AppFontLoader : IconFontLoader(
    { mapOf("home" to "\u2302", "mall" to "\u25A3", "mine" to "\u263A", "video" to "\u25B6") },
    { FontFamily(Font(R.font.app_icon_font)) }
)

/**
 * Remix Icon: names such as "ri-home-line", read from the package's remixicon.css in the assets.
 */
object RemixFontLoader : IconFontLoader(
    {
        val css = AppContext.get().assets.open("remixicon.css").bufferedReader().use { it.readText() }
        Regex("""\.(ri-[a-z0-9-]+):before \{ content: "\\([0-9a-f]+)"""").findAll(css)
            .associate { it.groupValues[1] to String(Character.toChars(it.groupValues[2].toInt(16))) }
    },
    { FontFamily(Font("remixicon.ttf", AppContext.get().assets)) }
)
