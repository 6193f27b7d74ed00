package app.widget

import android.widget.Filter
import app.threat.Place
import java.util.Locale

// Перегружает Filter так, чтобы фильтрация прогоняла варианты подсказок по вхождению
// текущего запроса (без учёта регистра) и публикует результат обратно в адаптер.
class SuggestFilter(private val adapter: SuggestAdapter) : Filter() {
    override fun performFiltering(constraint: CharSequence?): FilterResults {
        // A null constraint counts as an empty query.
        val q = constraint?.toString()?.lowercase(Locale.ROOT)?.trim() ?: ""
        val result = if (q.isEmpty()) {
            // An empty query returns the whole deduplicated list.
            adapter.unique
        } else {
            // A place matches if the query occurs in its name or its region.
            adapter.unique.filter {
                it.name.lowercase(Locale.ROOT).contains(q) ||
                it.region.lowercase(Locale.ROOT).contains(q)
            }
        }
        val fr = FilterResults(); fr.values = result; fr.count = result.size; return fr
    }
    override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
        @Suppress("UNCHECKED_CAST")
        val filtered = results?.values as? List<Place>
        // With no list in results, the full items list is shown, not the deduplicated one.
        adapter.filtered = filtered ?: adapter.items
        adapter.notifyDataSetChanged()
    }
}
