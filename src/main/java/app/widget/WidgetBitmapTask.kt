package app.widget

import android.widget.ImageView
import app.common.AppPrefs
import app.threat.ThreatApi
import ru.jalnobex.app.widget.WidgetConfigActivity

// Фоновая задача загрузки превью карты для конфигуратора виджета; готовый Bitmap
// передаётся в ImageView через обработчик активности.
class WidgetBitmapTask(private val windowMinutes: Int, private val zoom: Int, private val centerLon: Double, private val centerLat: Double, private val sectors: Boolean, private val activity: WidgetConfigActivity, private val imageView: ImageView) : Runnable {
    override fun run() {
        // Saved source ids are joined with commas, giving an empty string when none are saved.
        val sources = AppPrefs.sourcesParam()
        val bmp = ThreatApi.fetchWidgetMap(360, 180, windowMinutes, zoom, centerLon, centerLat, sources, "", sectors)
        // The bitmap is applied through the activity handler, not on this thread.
        activity.handler.post(BitmapApplier(activity, imageView, bmp))
    }
}
