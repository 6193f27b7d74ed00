/*
 * Forwards each checked-state change of a compound button to the handler, whichever button sent
 * it.
 */
package app.threat

import android.widget.CompoundButton

// ─── Передаёт состояние флажка в обработчик (mode 0) ───
class CheckListener(private val listener: (Boolean) -> Unit, private val mode: Int) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton?, checked: Boolean) {
        listener(checked)
    }
}
