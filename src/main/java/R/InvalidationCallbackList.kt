package R

import android.os.RemoteCallbackList
import androidx.room.MultiInstanceInvalidationService

class InvalidationCallbackList(private val service: MultiInstanceInvalidationService) :
    RemoteCallbackList<IMultiInstanceInvalidationCallback>() {
    /**
     * When a callback's process dies, its Int cookie is removed from service.b.
     */
    override fun onCallbackDied(callback: IMultiInstanceInvalidationCallback, cookie: Any) {
        service.b.remove(cookie as Int)
    }
}
