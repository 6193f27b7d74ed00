// Stand-in for the profile installer's shortened helpers: an async main-thread handler (k_2) and
// the delayed install step (h_2, kind 0: write the profile on a background thread).
package P

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.profileinstaller.ProfileInstaller

object k_2 {
    @JvmStatic
    fun a(looper: Looper): Handler = Handler.createAsync(looper)
}

class h_2(private val context: Context, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> Thread { ProfileInstaller.writeProfile(context) }.start()
        }
    }
}
