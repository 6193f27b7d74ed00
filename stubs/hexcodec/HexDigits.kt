// Stand-in for the byte-string library's hex digit decoder.
package hexcodec

object HexDigits {
    /** The value of a hex digit (either case); anything else throws IllegalArgumentException. */
    @JvmStatic
    fun decode(c: Char): Int = when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        in 'A'..'F' -> c - 'A' + 10
        else -> throw IllegalArgumentException("Unexpected hex digit: $c")
    }
}
