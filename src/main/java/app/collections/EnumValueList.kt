package app.collections

/** A read-only list of an enum's constants. */
interface EnumValueList<E : Enum<E>> : List<E>
