// Stand-in for the device's side of VpnService.Builder (the TUN interface can't be had here):
// Robolectric's builder can't parse addresses nor reach the system, so these calls are taken as
// accepted and establish() hands back a descriptor of a plain file. Registered in
// robolectric.properties for every run.
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int) = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int) = builder

    @Implementation
    fun addDnsServer(address: String) = builder

    @Implementation
    fun addDisallowedApplication(packageName: String) = builder

    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
}
