/*
 * Widget banner whose hashCode combines enabled, text and url with multiplier 31.
 */
package app.threat

/** Рекламный баннер для виджета */
data class WidgetAd(val text: String, val url: String, val enabled: Boolean) {
    override fun hashCode(): Int = (enabled.hashCode() * 31 + text.hashCode()) * 31 + url.hashCode()

    override fun toString(): String = "WidgetAd(enabled=$enabled, text=$text, url=$url)"
}
