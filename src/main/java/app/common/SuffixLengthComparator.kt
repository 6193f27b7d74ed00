package app.common

/** Orders suffixes longest first, so the longest matching suffix is tried first. */
class SuffixLengthComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int = b.length.compareTo(a.length)
}
