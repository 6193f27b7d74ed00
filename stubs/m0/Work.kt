// Stand-in for the job scheduler library's constraint tracker (shortened name): [e] is the
// tracked constraint's current value.
package m0

class f_2(@JvmField var e: Any?)
