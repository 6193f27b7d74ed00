/*
 * Reports a text field's content to the callback after each edit and ignores the before and during
 * notifications.
 */
package app.threat

import android.text.Editable
import android.text.TextWatcher

// ─── Передаёт новый текст поля фильтра в обработчик ───
class TextWatcherAdapter(private val callback: (String) -> Unit) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // A null Editable arrives as an empty string, so the callback never gets null.
        callback(s?.toString() ?: "")
    }
}
