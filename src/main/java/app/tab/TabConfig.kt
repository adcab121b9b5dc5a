/*
 * Holds one tab's selected and normal icons, its image and text views, a fragment factory, and
 * optional reselect and back callbacks, with a lookup of a tab by tag.
 */
package app.tab

import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import com.ansen.shape.AnsenTextView

/**
 * Because tag is a var in a data class, changing it also changes the equality and hash code of
 * that config.
 */
data class TabConfig(
    var tag: String,
    @DrawableRes val iconSelected: Int,
    @DrawableRes val iconNormal: Int,
    val imageView: ImageView,
    val textView: AnsenTextView,
    val fragmentProvider: () -> Fragment,
    val refreshOnReselect: Boolean = true,
    val isShowTab: Boolean = true,
    val onReselect: ((Fragment) -> Unit)? = null,
    val backHandler: ((Fragment) -> Boolean)? = null
)

/**
 * Returns null when no tag matches; with duplicate tags, the earliest in the list wins.
 */
fun List<TabConfig>.findTabByTag(tag: String): TabConfig?
    = firstOrNull { it.tag == tag }
