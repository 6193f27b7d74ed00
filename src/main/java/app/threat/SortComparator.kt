package app.threat

// ─── Порядок регионов по названию (mode 0) и источников по числу сообщений (mode 1) ───
class SortComparator(private val mode: Int) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = when (mode) {
        0 -> (a as Region).name.compareTo((b as Region).name)
        else -> {
            val x = a as Channel
            val y = b as Channel
            if (x.count != y.count) y.count.compareTo(x.count) else x.channel.compareTo(y.channel)
        }
    }
}
