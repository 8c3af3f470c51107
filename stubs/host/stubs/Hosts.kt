// The host side of every run and test: starts the backend stand-in and the Shadowsocks nodes
// (Debian's ss-server on 127.0.0.1), points the app's settings at them, and installs Debian's
// ss-local as libsslocal.so in the app's native library folder, as a device's installer would.
package stubs

import android.app.Application
import android.os.Looper
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import org.robolectric.Shadows.shadowOf

object Hosts {
    val backend: BackendStub by lazy {
        BackendStub(File("stubs/host/nodes.json")).also { stub ->
            stub.nodes.filter { it.getBoolean("available") }.distinctBy { it.getInt("port") }.forEach { node ->
                val server = ProcessBuilder(
                    "ss-server", "-s", node.getString("host"), "-p", node.getString("port"),
                    "-k", node.getString("password"), "-m", node.getString("method"),
                ).redirectErrorStream(true).redirectOutput(File("target/ss-server-${node.getString("port")}.log")).start()
                Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
                waitUntil { runCatching { Socket().use { it.connect(InetSocketAddress(node.getString("host"), node.getInt("port")), 200) } }.isSuccess }
            }
        }
    }

    /** Brings the hosts up and installs the app's native sslocal; returns the backend. */
    fun start(application: Application): BackendStub {
        val libraries = File(application.filesDir.parentFile, "lib").apply { mkdirs() }
        File("/usr/bin/ss-local").copyTo(File(libraries, "libsslocal.so"), overwrite = true).setExecutable(true)
        application.applicationInfo.nativeLibraryDir = libraries.path
        System.setProperty("vpnglobal.apiBaseUrl", backend.url)
        System.setProperty("vpnglobal.trafficCheck", backend.url.removePrefix("http://").removeSuffix("/"))
        return backend
    }

    /** Runs the main looper (the app's coroutines and callbacks) until the condition holds, up to 20 s. */
    fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
