package app.widget

import app.threat.ThreatInfo

object MapProjection {
    var placeholder: Map<String, ThreatInfo> = emptyMap()
    var lastTime: Long = 0L

    // Tile coordinates to widget pixels; the y axis is flipped against rectTop.
    fun toScreenPoint(
        ox: Float, tr: kotlin.jvm.internal.Ref.IntRef, zPad: Int, f: Float,
        rectTop: Int, oy: Float, tb: kotlin.jvm.internal.Ref.IntRef,
        dstX: Short, dstY: Short
    ): Pair<Float, Float> {
        // The x offset from tr.element plus padding is scaled by f.
        val sx = ox + (dstX - tr.element + zPad) * f
        // For example, dstY = tb.element and zPad = 0 give sy = rectTop - oy.
        val sy = rectTop - (oy + (dstY - tb.element + zPad) * f)
        return sx to sy
    }
}
