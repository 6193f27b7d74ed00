package app.common

object PlaceNameNormalizer {

    fun normalize(s: String): String {
        val low = s.lowercase().replace('\u0451', '\u0435')
        // Strip admin-term noise and separators.
        val noise = Regex("(автономн[а-яё]*|республик[а-яё]*|област[ьи]?|кра[йюя]|город[а-яё]*|народн[а-яё]*|\\s|[.\\-–—])")
        var stem = low.replace(noise, "")
        // Drop one common Russian case suffix if at least two characters remain.
        for (sfx in listOf("ого","его","ому","ему","ым","им","ом","ем","ой","ей","ая","яя","ую","юю","ых","их","ое","ее","ий","ый","а","я","ы","и")
            .sortedWith(SuffixLengthComparator())) {
            // Strips at most one suffix, and only if two or more characters remain.
            if (stem.endsWith(sfx) && stem.length > sfx.length + 1) { stem = stem.removeSuffix(sfx); break }
        }
        return stem.replace(Regex("[^a-zа-я0-9]"), "").trim()
    }
}
