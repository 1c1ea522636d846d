/*
 * Measures UDP round trips to a rendezvous server and, once a reachable address is learned,
 * directly to a paired peer, reporting JSON stats about once a second through the send callback.
 * onMessage reads text commands, and start checks the parameters and runs the measurement on a
 * worker thread. run starts a receive thread that shares the Target logs, the candidate list and
 * the found peer path with the sending loop under one lock. start's finally block closes the
 * socket and releases the Wi-Fi lock, so nothing is left held for the next start.
 */
package tv.telromex.tv

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.SystemClock
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.util.concurrent.locks.LockSupport
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Room-network measurement: UDP round trips to the rating server and, once a path is found,
 * directly to the paired phone, with stats reported each second.
 */
class NetProbe(private val context: Context, private val send: (String) -> Unit) {
    /**
     * Set by run and closed in start's finally block; closing it makes a pending receive fail,
     * which ends the receive loop through its break.
     */
    private var socket: DatagramSocket? = null
    private var wifiLock: WifiManager.WifiLock? = null
    /**
     * Read by the sender and receive threads; stop only clears it, and each loop notices within
     * one ping interval or one 200 ms receive timeout.
     */
    @Volatile
    private var running = false
    /**
     * Counts starts. A run that sees a newer start here ends its sending loop and leaves running
     * to the newer run, even when a stop and that start came between two of its checks.
     */
    @Volatile
    private var runs = 0
    /** The newest run's thread; the next run waits for it, so each closes only its own socket and lock. */
    private var worker: Thread? = null

    fun onMessage(text: String) {
        // Text that is not JSON, or an unknown op, is ignored without a reply.
        val j = runCatching { JSONObject(text) }.getOrNull() ?: return
        when (j.optString("op")) {
            "udp-probe" -> start(j)
            "udp-probe-stop" -> stop()
        }
    }

    fun stop() { running = false }

    private fun start(msg: JSONObject) {
        if (running) return
        val server = msg.optString("server").trim()
        val room = msg.optString("room").trim()
        // Out-of-range values are clamped, not rejected: seconds 1 becomes 5, intervalMs 1 becomes
        // 2, and a size below HEADER becomes 13, so a ping's header always fits.
        val seconds = msg.optInt("seconds", 60).coerceIn(5, 600)
        val intervalMs = msg.optInt("intervalMs", 5).coerceIn(2, 100)
        val size = msg.optInt("size", 160).coerceIn(HEADER, 1200)
        val lowLatency = msg.optBoolean("lowLatency", true)

        // The greedy host group splits at the last colon. A port such as 70000 passes this regex
        // but makes InetSocketAddress throw, which becomes an error report.
        val m = Regex("^(.+):(\\d{1,5})$").find(server)
        if (m == null || !ROOM.matches(room)) {
            report("error", JSONObject().put("error", "A server as host:port and a room code of letters and digits."))
            return
        }
        // Set before the thread starts so that run's loops and its receive thread see it as true.
        running = true
        val mine = ++runs
        val previous = worker
        worker = thread(name = "net-probe") {
            try {
                previous?.join()
                run(m.groupValues[1], m.groupValues[2].toInt(), room, seconds, intervalMs, size, lowLatency, mine)
            } catch (e: Exception) {
                report("error", JSONObject().put("error", e.toString()))
            } finally {
                if (mine == runs) running = false
                socket?.close()
                socket = null
                wifiLock?.let { if (it.isHeld) it.release() }
                wifiLock = null
            }
        }
    }

    private fun run(host: String, port: Int, room: String, seconds: Int, intervalMs: Int, size: Int, lowLatency: Boolean, mine: Int) {
        val server = InetSocketAddress(host, port)
        // Thrown errors reach start's catch and are sent as an error state.
        if (server.isUnresolved) throw IllegalArgumentException("$host is not found")
        if (lowLatency) holdWifi()

        val sock = DatagramSocket()
        socket = sock
        // The timeout lets the receive thread recheck running at least every 200 ms.
        sock.soTimeout = 200

        val serverTarget = Target()
        val peerTarget = Target()
        var peerPath: InetSocketAddress? = null
        var candidates: List<InetSocketAddress> = emptyList()
        var stunPublic: String? = null
        val lock = Any() // shared by the receive thread and this one

        val me = localIpv4()
        // "-" stands for no local IPv4, which is the same marker addrOf drops.
        val hello = "K1 HELLO $room ${me ?: "-"} ${sock.localPort}".toByteArray(Charsets.US_ASCII)

        val rx = thread(name = "net-probe-rx") {
            val buf = ByteArray(1500)
            while (running) {
                val dg = DatagramPacket(buf, buf.size)
                // A timeout just loops again; any other failure, such as a closed socket, ends the
                // thread.
                try { sock.receive(dg) } catch (e: SocketTimeoutException) { continue } catch (e: Exception) { break }
                val now = System.nanoTime()
                val from = dg.socketAddress as InetSocketAddress
                // Binary PING/PONG: pings are answered at once, pongs are logged.
                if (dg.length >= HEADER && (buf[0] == PING || buf[0] == PONG)) {
                    val bb = ByteBuffer.wrap(buf, 0, dg.length)
                    // Reads 1 + 4 + 8 = 13 bytes in ByteBuffer's default big-endian order, the
                    // layout ping and pingBytes write.
                    val kind = bb.get() ; val seq = bb.int ; val sentAt = bb.long
                    if (kind == PING) { // a peer's packet reached us: answer it
                        // Only the kind byte changes, so the pong carries the sender's own seq and
                        // timestamp back to it.
                        buf[0] = PONG
                        runCatching { sock.send(DatagramPacket(buf, dg.length, from)) }
                        continue
                    }
                    // sentAt is this device's own nanoTime, so clocks are never compared: sent at
                    // 1_000_000_000 ns and received at 1_003_500_000 ns gives 3500 µs.
                    val rttUs = (now - sentAt) / 1000
                    synchronized(lock) {
                        when { // a late PONG from before the path was found stays out of the log
                            from == server -> serverTarget.got.put(JSONArray().put(seq).put(rttUs))
                            // The first pong from any candidate fixes the path but is not logged.
                            // With seq 40, firstSeq becomes 41, so pongs to pings sent before the
                            // switch are skipped.
                            peerPath == null && from in candidates -> {
                                peerPath = from
                                peerTarget.firstSeq = seq + 1
                                peerTarget.sent = 0 // count afresh on the found path
                            }
                            from == peerPath && seq >= peerTarget.firstSeq -> peerTarget.got.put(JSONArray().put(seq).put(rttUs))
                        }
                    }
                    continue
                }
                // Text control messages from the server.
                val parts = String(buf, 0, dg.length, Charsets.US_ASCII).trim().split(" ")
                // Datagrams that are neither binary probes nor K1 text are dropped.
                if (parts.getOrNull(0) != "K1") continue
                // SEEN stores the address the server observed for us. PEER replaces the candidates
                // only until a path is found, keeping up to two distinct, parseable addresses.
                synchronized(lock) {
                    when (parts.getOrNull(1)) {
                        "SEEN" -> stunPublic = "${parts.getOrNull(2)}:${parts.getOrNull(3)}"
                        "PEER" -> if (peerPath == null) candidates = listOfNotNull(
                            addrOf(parts.getOrNull(2), parts.getOrNull(3)),
                            addrOf(parts.getOrNull(4), parts.getOrNull(5)),
                        ).distinct()
                    }
                }
            }
        }

        // elapsedRealtime drives the deadline and the once-per-second timers, and nanoTime drives
        // the ping pacing.
        val start = SystemClock.elapsedRealtime()
        val end = start + seconds * 1000L
        var lastFlush = start
        var lastHello = 0L
        var seq = 0
        var nextAt = System.nanoTime()
        val period = intervalMs * 1_000_000L
        while (running && mine == runs && SystemClock.elapsedRealtime() < end) {
            val now = SystemClock.elapsedRealtime()
            // lastHello starts at 0, so the first pass sends HELLO at once, and then every
            // 500 ms.
            if (now - lastHello >= 500) {
                runCatching { sock.send(DatagramPacket(hello, hello.size, server)) } // keeps the rendezvous alive
                lastHello = now
            }
            synchronized(lock) {
                // Runs under the lock because it increments Target.sent, which flush reads.
                runCatching { sock.ping(size, serverTarget, server, seq) }
                when (val path = peerPath) {
                    // No path yet: every candidate gets an uncounted ping.
                    null -> candidates.forEach { c -> runCatching { sock.send(DatagramPacket(pingBytes(seq, size), size, c)) } }
                    else -> runCatching { sock.ping(size, peerTarget, path, seq) }
                }
            }
            seq++
            if (now - lastFlush >= 1000) synchronized(lock) {
                // The state stays "pairing" until the receive thread sets peerPath.
                flush(if (peerPath == null) "pairing" else "running", start, stunPublic, peerPath, serverTarget, peerTarget, lowLatency)
                lastFlush = now
            }
            // Fixed-rate pacing: nextAt advances by exactly one period, so 5 ms gives 200 pings
            // per second even when one pass runs slow.
            nextAt += period
            val lead = nextAt - System.nanoTime()
            if (lead < -50_000_000L) nextAt = System.nanoTime() // 50 ms late: don't catch up, that bursts
            else if (lead > 0) LockSupport.parkNanos(lead)
        }
        // running is still true here, so the receive thread keeps logging pongs for this extra
        // second.
        val drained = SystemClock.elapsedRealtime() + 1000 // last PONGs are under way
        while (SystemClock.elapsedRealtime() < drained) Thread.sleep(50)
        if (mine == runs) running = false
        // The 500 ms bound is longer than the 200 ms receive timeout, so the thread normally ends
        // in time.
        rx.join(500)
        synchronized(lock) {
            flush("done", start, stunPublic, peerPath, serverTarget, peerTarget, lowLatency)
        }
    }

    /**
     * sent is cumulative (reset once when the peer path is found), got holds [seq, rttUs] pairs
     * since the last flush, and firstSeq is the lowest seq logged for the peer.
     */
    private class Target(var sent: Int = 0, val got: JSONArray = JSONArray(), var firstSeq: Int = 0)

    /**
     * Same layout as ping but leaves no count in any Target. The remaining bytes up to size stay
     * zero.
     */
    private fun pingBytes(seq: Int, size: Int): ByteArray =
        ByteBuffer.allocate(size).put(PING).putInt(seq).putLong(System.nanoTime()).array()

    private fun flush(
        state: String, start: Long, stunPublic: String?, peerPath: InetSocketAddress?,
        serverTarget: Target, peerTarget: Target, lowLatency: Boolean,
    ) {
        // Each got array is copied through a toString round trip before being emptied, so the
        // report keeps its snapshot. lowLatency is reported only while the Wi-Fi lock is actually
        // held.
        val msg = JSONObject().put("elapsedMs", SystemClock.elapsedRealtime() - start)
            .put("network", networkKind()).put("lowLatency", lowLatency && wifiLock?.isHeld == true)
            .put("self", stunPublic ?: JSONObject.NULL)
            .put("peer", peerPath?.let { "${it.address.hostAddress}:${it.port}" } ?: JSONObject.NULL)
            .put("server", JSONObject().put("sent", serverTarget.sent).put("got", JSONArray(serverTarget.got.toString())))
            .put("peerPath", JSONObject().put("sent", peerTarget.sent).put("got", JSONArray(peerTarget.got.toString())))
        // Empty the logs after the snapshot.
        for (t in listOf(serverTarget, peerTarget)) while (t.got.length() > 0) t.got.remove(t.got.length() - 1)
        // Callers hold the shared lock, so the receive thread cannot add entries between the
        // snapshot and the clearing.
        report(state, msg)
    }

    /**
     * Every outgoing message is tagged with t "udp-probe" and its state.
     */
    private fun report(state: String, m: JSONObject) = send(m.put("t", "udp-probe").put("state", state).toString())

    /**
     * Returns null for a missing value, "-", a non-numeric port, or any address InetSocketAddress
     * rejects, such as an out-of-range port.
     */
    private fun addrOf(ip: String?, port: String?): InetSocketAddress? {
        if (ip == null || ip == "-" || port == null) return null
        return port.toIntOrNull()?.let { runCatching { InetSocketAddress(ip, it) }.getOrNull() }
    }

    /**
     * Gives the first non-loopback IPv4 of the active network, or null when there is no service,
     * no network or no such address.
     */
    private fun localIpv4(): String? {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        val lp = cm.getLinkProperties(cm.activeNetwork) ?: return null
        return lp.linkAddresses.map { it.address }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress
    }

    /**
     * Wi-Fi is checked first, so a network that reports several transports is labelled wifi.
     */
    private fun networkKind(): String {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return "unknown"
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "none"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }
    }

    private fun holdWifi() {
        val wm = context.applicationContext.getSystemService(WifiManager::class.java) ?: return
        // Android Q and later get the low-latency mode, and older versions the high-performance
        // mode.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            WifiManager.WIFI_MODE_FULL_LOW_LATENCY else @Suppress("DEPRECATION") WifiManager.WIFI_MODE_FULL_HIGH_PERF
        val lock = wm.createWifiLock(mode, "karaotv:net-probe")
        // Not reference-counted, so the single release in start's finally block frees it whatever
        // happened in between.
        lock.setReferenceCounted(false)
        lock.acquire()
        wifiLock = lock
    }

    companion object {
        private const val PING: Byte = 1
        private const val PONG: Byte = 2
        /**
         * 1 kind byte + 4 seq bytes + 8 nanoTime bytes.
         */
        private const val HEADER = 13 // kind + seq + timestamp
        private val ROOM = Regex("^[A-Za-z0-9-]{1,32}$")

        private fun DatagramSocket.ping(size: Int, targetState: Target, to: InetSocketAddress, seq: Int) {
            val buf = ByteBuffer.allocate(size)
            buf.put(PING).putInt(seq).putLong(System.nanoTime())
            send(DatagramPacket(buf.array(), size, to))
            // Counted only after send returns, so a send that throws, which callers catch, is not
            // counted as sent.
            targetState.sent++
        }
    }
}
