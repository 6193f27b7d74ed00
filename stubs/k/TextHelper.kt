// Stand-in for the compat text helper (shortened name): applies an asynchronously loaded font.
package k

import android.graphics.Typeface
import android.widget.TextView

class B_2(private val view: TextView, private val style: Int) {
    fun x(typeface: Typeface) {
        view.setTypeface(typeface, style)
    }
}
