// Stand-in for the job scheduler library's constraint listener (shortened name).
package l0

fun interface c_2 {
    fun a(value: Any?)
}
