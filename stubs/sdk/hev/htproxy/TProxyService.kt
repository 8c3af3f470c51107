// Stand-in for the JNI of the native TUN-to-SOCKS forwarder (a device-level library): start reads
// the configuration it is given and marks the forwarder running; stop clears it. No packet moves.
package hev.htproxy

import java.io.File

object TProxyService {
    @Volatile private var running = false

    fun TProxyStartService(configPath: String, fd: Int) {
        running = File(configPath).readText().contains("socks5:") && fd >= 0
    }

    fun TProxyStopService() {
        running = false
    }

    fun TProxyIsRunning() = running
}
