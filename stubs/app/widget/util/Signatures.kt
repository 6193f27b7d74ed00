// Stand-in for the platform services' signature check data: certificates compared by their bytes,
// and the list of known certificates (release first). The known entries are this build's own
// stand-in certificates.
package app.widget.util

abstract class CertificateData {
    abstract val bytes: ByteArray

    override fun equals(other: Any?): Boolean = other is CertificateData && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = bytes.contentHashCode()
}

class RawCertificateData(override val bytes: ByteArray) : CertificateData()

object KnownSignatures {
    @JvmField
    val certificates: Array<CertificateData> = arrayOf(
        RawCertificateData("stand-in release certificate".toByteArray()),
        RawCertificateData("stand-in debug certificate".toByteArray()),
    )
}
