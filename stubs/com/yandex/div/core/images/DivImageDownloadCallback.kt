// Stand-in for the layout SDK's image download callback.
package com.yandex.div.core.images

import android.graphics.Bitmap

abstract class DivImageDownloadCallback {
    abstract fun onSuccess(bitmap: Bitmap)
    open fun onError() {}
}
