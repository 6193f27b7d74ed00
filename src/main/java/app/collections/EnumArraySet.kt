/*
 * Presents a fixed enum constant array as a List whose membership and index lookups read one slot
 * at the element's ordinal instead of scanning.
 */
package app.collections

import java.io.Serializable

/** Read-only list over an enum's constants; lookups go by ordinal. */
class EnumArraySet<E : Enum<E>>(
    private val entries: Array<E>,
) : AbstractList<E>(), EnumValueList<E>, Serializable {
    override val size: Int get() = entries.size

    override fun get(index: Int): E {
        if (index < 0 || index >= entries.size) {
            throw IndexOutOfBoundsException("index: $index, size: ${entries.size}")
        }
        return entries[index]
    }

    /**
     * The identity check fails if another constant sits at that slot or if the array is shorter
     * than the ordinal.
     */
    override fun contains(element: E): Boolean = entries.getOrNull(element.ordinal) === element

    override fun indexOf(element: E): Int {
        val ordinal = element.ordinal
        return if (entries.getOrNull(ordinal) === element) ordinal else -1
    }

    override fun lastIndexOf(element: E): Int = indexOf(element)
}
