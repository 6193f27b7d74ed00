// Stand-in for the emoji library's spannable marker type: the text the emoji processing made.
package text

import android.text.SpannableStringBuilder

class MarkedSpannable(text: CharSequence) : SpannableStringBuilder(text)
