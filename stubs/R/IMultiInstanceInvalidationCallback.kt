// Stand-in for the database library's binder interface of a client of the invalidation service.
package R

import android.os.IInterface

interface IMultiInstanceInvalidationCallback : IInterface
