package app.tab

/**
 * The first match wins if tags repeat; null when no tab has this tag.
 */
fun List<TabConfig>.findTabByTag(tag: String): TabConfig?
    = firstOrNull { it.tag == tag }
