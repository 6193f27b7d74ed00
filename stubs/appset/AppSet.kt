// Stand-in for the platform services client's app set ID classes: the API, the client holding
// the service's binder, the service proxy and the result callback binder.
package appset

import android.os.Binder
import android.os.DeadObjectException
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import taskresult.CompletionSource

interface AppSetApi

class AppSetServiceProxy(val remote: IBinder) : IInterface {
    override fun asBinder(): IBinder = remote
}

/** [service] is the connected service's binder, null while not connected. */
class AppSetClient(private val service: IBinder?) {
    /** The connected service; throws DeadObjectException while not connected. */
    fun q(): IInterface = AppSetServiceProxy(service ?: throw DeadObjectException())
}

/** Receives the app set ID (a string) in transaction 1 and completes [completion] with it. */
class AppSetCallback(private val completion: CompletionSource) : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != FIRST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(DESCRIPTOR)
        completion.setResult(data.readString())
        return true
    }

    companion object {
        const val DESCRIPTOR = "appset.IAppSetIdCallback"
    }
}
