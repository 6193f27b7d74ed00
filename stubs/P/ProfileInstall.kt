// Stand-in for the profile installer's shortened helper: the delayed install step (h_2, kind 0:
// write the profile on a background thread).
package P

import android.content.Context
import androidx.profileinstaller.ProfileInstaller

class h_2(private val context: Context, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> Thread { ProfileInstaller.writeProfile(context) }.start()
        }
    }
}
