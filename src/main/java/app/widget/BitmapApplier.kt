package app.widget

import android.graphics.Bitmap
import android.widget.ImageView
import ru.jalnobex.app.widget.WidgetConfigActivity

// Ставит загруженное превью карты в ImageView на главном потоке.
class BitmapApplier(private val activity: WidgetConfigActivity, private val imageView: ImageView, private val bitmap: Bitmap?) : Runnable {
    override fun run() {
        imageView.setImageBitmap(bitmap)
    }
}
