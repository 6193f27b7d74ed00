// Stand-in for the emoji library's input connection: wraps the editor's connection (batch edits included).
package textinput

import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper

class EmojiInputConnectionWrapper(target: InputConnection) : InputConnectionWrapper(target, false)
