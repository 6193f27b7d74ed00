package app.widget

object MapProjection {
    var empty: Any = emptyMap<Any, Any>()
    var lastTime: Long = 0L

    // Tile coordinates to widget pixels; the y axis is flipped against rectTop.
    fun toScreenPoint(
        ox: Float, tr: kotlin.jvm.internal.r_2, zPad: Int, f: Float,
        rectTop: Int, oy: Float, tb: kotlin.jvm.internal.r_2,
        dstX: Short, dstY: Short
    ): Pair<Float, Float> {
        // The x offset from tr.b plus padding is scaled by f.
        val sx = ox + (dstX - tr.b + zPad) * f
        // For example, dstY = tb.b and zPad = 0 give sy = rectTop - oy.
        val sy = rectTop - (oy + (dstY - tb.b + zPad) * f)
        return sx to sy
    }
}
