// Stand-in for the profile installer's diagnostics callbacks: install result codes (with an
// optional detail) and diagnostic messages.
package installer

import java.io.Serializable

interface ResultCallback {
    fun onResultCode(code: Int, data: Serializable?)
}

interface DiagnosticCallback {
    fun logDiagnostic()
}
