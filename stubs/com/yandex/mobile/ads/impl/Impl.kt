// Stand-in for the ad SDK's internal classes under shortened names that the app's callbacks call:
// an image loader (e20), a container visibility switch (og2) and a view state holder (oh.a_2).
package com.yandex.mobile.ads.impl

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.yandex.div.core.images.DivImageDownloadCallback
import kotlin.jvm.internal.Ref

/** Image loader over the bitmaps it was given, by URL. */
class e20(private val images: Map<String, Bitmap>) {
    companion object {
        /** Puts the URL's bitmap into [view]; the ref gets the loaded bitmap (null when unknown). */
        @JvmStatic
        fun d(ref: Ref.ObjectRef<*>, loader: e20, url: String, view: ImageView) {
            val bitmap = loader.images[url]
            @Suppress("UNCHECKED_CAST")
            (ref as Ref.ObjectRef<Any?>).element = bitmap
            if (bitmap != null) view.setImageBitmap(bitmap)
        }

        /** Hands the URL's bitmap to [callback], or reports an error when the URL is unknown. */
        @JvmStatic
        fun f(ref: Ref.ObjectRef<*>, loader: e20, url: String, callback: DivImageDownloadCallback) {
            val bitmap = loader.images[url]
            @Suppress("UNCHECKED_CAST")
            (ref as Ref.ObjectRef<Any?>).element = bitmap
            if (bitmap != null) callback.onSuccess(bitmap) else callback.onError()
        }
    }
}

object og2 {
    @JvmStatic
    fun c(container: ViewGroup, visible: Boolean) {
        container.visibility = if (visible) View.VISIBLE else View.GONE
    }
}

class oh {
    class a_2 {
        var visible = false

        companion object {
            @JvmStatic
            fun h(state: a_2, visible: Boolean) {
                state.visible = visible
            }
        }
    }
}
