/*
 * Reduces region names to a comparable key and exposes a lazily built region table.
 */
package app.threat

import android.content.Context

object RegionNormalizer {

    lateinit var context: Context

    val regions by lazy(RegionTableFactory())

    // Слова вроде «область», «край», «республика», пробелы и дефисы убираются из названия
    private val pattern = Regex(
        "(автономн[а-яё]*" +
        "|республик[а-яё]*" +
        "|област[ьи]?" +
        "|кра[йюя]" +
        "|город[а-яё]*" +
        "|наро?дн[а-яё]*" +
        "|\\s" +
        "|[.\\-–—])",
        RegexOption.IGNORE_CASE
    )

    fun normalize(name: String): String {
        // Empty input returns early; otherwise, for example, "Московская область" becomes
        // "московская".
        if (name.isEmpty()) return ""
        return name.lowercase().replace(pattern, "")
    }
}
