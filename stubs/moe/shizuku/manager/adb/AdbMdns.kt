// Stand-in for moe.shizuku.manager.adb.AdbMdns (the Wireless Debugging client library no registry serves): instead of
// mDNS on Wi-Fi it watches the phone folder named by the system property "cyrizo.phone.dir", where the phone stand-in
// writes the port of each service it advertises (mdns/<service type>). Calls back with the port when one is
// advertised or changes; where none is, never.
package moe.shizuku.manager.adb

import android.content.Context

class AdbMdns(
    @Suppress("UNUSED_PARAMETER") context: Context,
    private val serviceType: String,
    private val observer: (Int) -> Unit,
) {
    @Volatile private var running = false
    private var watcher: Thread? = null
    private var lastPort = -1

    fun start() {
        if (running) return
        running = true
        // The first look is made at once, like a cached mDNS answer; later changes come from the watcher thread.
        check()
        watcher = Thread({
            while (running) {
                try {
                    Thread.sleep(POLL_MS)
                } catch (_: InterruptedException) {
                    break
                }
                if (running) check()
            }
        }, "AdbMdns-$serviceType").apply { isDaemon = true; start() }
    }

    fun stop() {
        running = false
        watcher?.interrupt()
        watcher = null
    }

    @Synchronized
    private fun check() {
        val port = AdbWire.serviceFile(serviceType)?.takeIf { it.isFile }
            ?.let { runCatching { it.readText().trim().toInt() }.getOrNull() } ?: -1
        if (port > 0 && port != lastPort && running) {
            lastPort = port
            observer(port)
        } else if (port <= 0) {
            // The service went away: the next advertisement is reported again.
            lastPort = -1
        }
    }

    private companion object {
        const val POLL_MS = 250L
    }
}
