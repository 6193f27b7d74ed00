package app.widget

import app.threat.ThreatInfo

object MapProjection {
    var placeholder: Map<String, ThreatInfo> = emptyMap()
    var lastTime: Long = 0L

    // Outline points (longitude×100, latitude×100) to widget pixels; the y axis is flipped against height.
    fun toScreenPoint(
        offsetX: Float, minX: kotlin.jvm.internal.Ref.IntRef, pad: Int, scale: Float,
        height: Int, offsetY: Float, minY: kotlin.jvm.internal.Ref.IntRef,
        x: Short, y: Short
    ): Pair<Float, Float> {
        // The x offset from minX.element plus padding is scaled by scale.
        val sx = offsetX + (x - minX.element + pad) * scale
        // For example, y = minY.element and pad = 0 give sy = height - offsetY.
        val sy = height - (offsetY + (y - minY.element + pad) * scale)
        return sx to sy
    }
}
