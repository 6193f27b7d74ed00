// Stand-in for the platform services client's remote call: runs a request on a connected client
// and completes the given completion source.
package remotecall

interface RemoteCallback {
    fun requestAppSetId(client: Any?, completion: Any?)
}
