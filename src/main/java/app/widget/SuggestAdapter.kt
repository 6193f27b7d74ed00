package app.widget

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import app.threat.Place
import java.util.Locale

// Адаптер подсказок для автодополнения. Дедуплицирует варианты, у которых совпадает
// (без учёта регистра и типовых префиксов вроде «г.», «пгт») название пункта и регион,
// а элемент показывает как «название · регион», если регион задан.
class SuggestAdapter(ctx: Context, val items: List<Place>) : ArrayAdapter<Any>(ctx, android.R.layout.simple_dropdown_item_1line), Filterable {
    // Текущий список для отображения. Меняется SuggestFilter при каждой фильтрации.
    var filtered: List<Place> = items

    // Дедупликация: ключ — нормализованное имя + регион.
    val unique: List<Place> = items.distinctBy { p ->
        val n = p.name.lowercase(Locale.ROOT).trim()
            .let { name -> listOf("мо ", "г. ", "г ", "пгт ", "п. ", "с. ", "д. ", "х. ").fold(name) { acc, pre -> if (acc.startsWith(pre)) acc.removePrefix(pre).trim() else acc } }
        "$n|${p.region.lowercase(Locale.ROOT)}"
    }
    /**
     * filtered starts as items, not unique, so duplicates show until the first filter run.
     */
    override fun getCount(): Int = filtered.size
    /**
     * For example "Тула · Тульская обл.", or just the name when the region is blank.
     */
    override fun getItem(pos: Int): Any = if (filtered[pos].region.isNotBlank()) "${filtered[pos].name} · ${filtered[pos].region}" else filtered[pos].name
    /**
     * A new SuggestFilter is built on each call.
     */
    override fun getFilter(): Filter = SuggestFilter(this)
}
