// Stand-in for the database library's service that shares table invalidations between the app's
// processes; [b] holds the registered clients' names by client id.
package androidx.room

import android.app.Service
import android.content.Intent
import android.os.IBinder

class MultiInstanceInvalidationService : Service() {
    @JvmField
    val b = HashMap<Int, String>()

    override fun onBind(intent: Intent): IBinder? = null
}
