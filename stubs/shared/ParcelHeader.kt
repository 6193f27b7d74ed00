// Stand-in for the platform services' safe-parcel header writer: a header is the field id (high
// half 0xFFFF) and the size of the data that follows, filled in when the data is finished.
package shared

import android.os.Parcel

object ParcelHeader {
    /** Writes the header with a size placeholder; returns where the data starts. */
    @JvmStatic
    fun begin(parcel: Parcel, id: Int): Int {
        parcel.writeInt(-0x10000 or id)
        parcel.writeInt(0)
        return parcel.dataPosition()
    }

    /** Fills in the size of the data written since [start]. */
    @JvmStatic
    fun finish(parcel: Parcel, start: Int) {
        val end = parcel.dataPosition()
        parcel.setDataPosition(start - 4)
        parcel.writeInt(end - start)
        parcel.setDataPosition(end)
    }
}
