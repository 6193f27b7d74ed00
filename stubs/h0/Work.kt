// Stand-in for the job scheduler library's alarm dispatcher (shortened name): it stops work
// through its launcher [b].
package h0

import g0.WorkLauncher

class d_2(@JvmField val b: WorkLauncher)
