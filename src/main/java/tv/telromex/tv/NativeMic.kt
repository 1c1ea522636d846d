/*
 * Turns JSON text commands into one live AudioRecord capture and streams the audio back through
 * the same send callback. onMessage sends "hello" to register a device callback, so the input list
 * is pushed again whenever devices come or go. start checks the RECORD_AUDIO permission and, if it
 * is missing, waits for onPermission. It then resolves the requested device, may route Bluetooth
 * as the communication device and opens the recorder, which a background thread drains until
 * running is cleared. Only running is volatile and read across threads; the other state fields are
 * touched only by the calling side.
 */
package tv.telromex.tv

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTimestamp
import android.media.MediaRecorder
import android.os.Build
import android.util.Base64
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * One phone microphone, opened natively with AudioRecord.
 *
 * For the built-in microphone UNPROCESSED is asked for first; a phone
 * without the unprocessed path gives VOICE_RECOGNITION instead. Other
 * devices are opened as a plain MIC source.
 *
 * Audio leaves through [send] as base64 16-bit PCM in fixed chunks of
 * [CHUNK] frames (50ms at 48kHz), each tagged with the capture time of
 * its first frame and the time it was sent.
 */
class NativeMic(private val activity: Activity, private val send: (String) -> Unit) {

    private val audio = activity.getSystemService(AudioManager::class.java)
    private var thread: Thread? = null
    /**
     * Read by the capture loop before each chunk; stop clears it, so the loop ends once the
     * current blocking read returns.
     */
    @Volatile private var running = false
    /**
     * Keeps the device callback from being registered twice; release unregisters only when this is
     * set.
     */
    private var listening = false
    /**
     * Set by openCallLink so that closeCallLink undoes the routing at most once, however often
     * stop runs.
     */
    private var callLink = false
    /**
     * Id of a start waiting on the permission prompt; a newer request overwrites an older one.
     */
    private var pending: String? = null

    /**
     * Any added or removed device triggers a resend of the whole input list, not a difference.
     */
    private val devices = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) = sendInputs()
        override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) = sendInputs()
    }

    fun onMessage(text: String) {
        // Text that is not valid JSON is dropped silently, and unknown ops match no branch; a
        // missing "id" becomes an empty string, which start treats as the built-in microphone.
        val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
        when (msg.optString("op")) {
            "hello" -> if (!listening) {
                listening = true
                audio.registerAudioDeviceCallback(devices, null)
            }
            "inputs" -> sendInputs()
            "start" -> start(msg.optString("id"))
            "stop" -> stop()
        }
    }

    /** Sorts an input device into the kinds offered; null for any other device. */
    private fun kindOf(d: AudioDeviceInfo): String? = when (d.type) {
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "bluetooth"
        AudioDeviceInfo.TYPE_BLE_HEADSET -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) "bluetooth" else null
        AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET -> "usb"
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> "wired"
        AudioDeviceInfo.TYPE_BUILTIN_MIC -> "builtin"
        else -> null
    }

    private fun labelOf(d: AudioDeviceInfo, kind: String): String = when (kind) {
        "bluetooth" -> "${d.productName} (Bluetooth)"
        "builtin" -> "This phone"
        "wired" -> "Wired headset"
        else -> "${d.productName} (USB)"
    }

    /**
     * Only the first built-in microphone reported is kept, so several built-in capsules show as
     * one "This phone" entry; other kinds may repeat.
     */
    private fun inputs(): List<Pair<AudioDeviceInfo, String>> {
        val out = mutableListOf<Pair<AudioDeviceInfo, String>>()
        var builtinSeen = false
        for (d in audio.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            val kind = kindOf(d) ?: continue
            if (kind == "builtin") {
                if (builtinSeen) continue
                builtinSeen = true
            }
            out.add(d to kind)
        }
        return out
    }

    private fun sendInputs() {
        val list = JSONArray()
        for ((d, kind) in inputs()) {
            // Ids go out as strings, and start compares them as strings.
            list.put(JSONObject().put("id", d.id.toString()).put("label", labelOf(d, kind)).put("kind", kind))
        }
        send(JSONObject().put("t", "inputs").put("inputs", list).toString())
    }

    private fun state(on: Boolean, id: String, label: String, error: String? = null) {
        val msg = JSONObject().put("t", "state").put("on", on).put("id", id).put("label", label)
        if (error != null) msg.put("error", error)
        send(msg.toString())
    }

    /** Answers the RECORD_AUDIO prompt raised by [start]. */
    fun onPermission(granted: Boolean) {
        // Clearing pending first makes a second answer to the same prompt do nothing.
        val id = pending ?: return
        pending = null
        if (granted) start(id) else state(false, id, "", "The app is not allowed to use the microphone.")
    }

    private fun start(id: String) {
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            pending = id
            activity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), PERMISSION_REQUEST)
            return
        }
        // Closes any running capture and call link without reporting a stopped state, since a
        // fresh state message follows.
        stop(false)

        val all = inputs()
        // With an empty id and no built-in device listed, chosen is null; capture still opens
        // under the label "This phone" with no preferred device.
        val chosen = if (id.isEmpty()) all.firstOrNull { it.second == "builtin" }
                     else all.firstOrNull { it.first.id.toString() == id }
        if (id.isNotEmpty() && chosen == null) {
            state(false, id, "", "That microphone is gone.")
            return
        }
        val kind = chosen?.second ?: "builtin"
        val label = chosen?.let { labelOf(it.first, it.second) } ?: "This phone"
        // A bluetooth device is set up as the communication device
        // before the recorder opens.
        if (kind == "bluetooth" && chosen != null) openCallLink(chosen.first)

        // The property comes back as the string "true" or as null, so anything else counts as
        // unsupported.
        val unprocessed = audio.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED) == "true"
        val source = when {
            kind != "builtin" -> MediaRecorder.AudioSource.MIC
            unprocessed -> MediaRecorder.AudioSource.UNPROCESSED
            else -> MediaRecorder.AudioSource.VOICE_RECOGNITION
        }

        val minBytes = AudioRecord.getMinBufferSize(
            RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // The buffer asks for CHUNK × 2 bytes × 4 = 19200 bytes, room for four 50 ms chunks,
        // unless getMinBufferSize demands more.
        val recorder = try {
            AudioRecord(source, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, max(minBytes, CHUNK * 2 * 4))
        } catch (e: SecurityException) {
            null
        }
        // On failure the half-built recorder is released and the Bluetooth routing is undone
        // before the error is reported.
        if (recorder == null || recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder?.release()
            closeCallLink()
            state(false, id, label, "The microphone could not be opened.")
            return
        }
        // The preferred device is set before startRecording, which only runs later on the capture
        // thread.
        chosen?.let { recorder.setPreferredDevice(it.first) }

        running = true
        val t = Thread({ capture(recorder) }, "telromex-mic")
        thread = t
        t.start()
        state(true, id, label)
    }

    private fun capture(recorder: AudioRecord) {
        val pcm = ShortArray(CHUNK)
        val bytes = ByteBuffer.allocate(CHUNK * 2).order(ByteOrder.LITTLE_ENDIAN)
        val stamp = AudioTimestamp()
        var frames = 0L
        try {
            recorder.startRecording()
            while (running) {
                // A negative result is an error code, so it ends the loop; a blocking read
                // normally returns the full chunk.
                val read = recorder.read(pcm, 0, pcm.size, AudioRecord.READ_BLOCKING)
                if (read <= 0) break
                val now = System.nanoTime()
                // The capture moment of the chunk's first frame: walked
                // back from the recorder's timestamp when it has one,
                // otherwise the read's return minus the chunk's duration.
                val first = if (recorder.getTimestamp(stamp, AudioTimestamp.TIMEBASE_MONOTONIC)
                                == AudioRecord.SUCCESS)
                    // Example: with the timestamp at framePosition 9600 and nanoTime T, a chunk
                    // starting at frame 12000 gets T + 2400 × 10⁹ / 48000 = T + 50 ms. The
                    // fallback for a 2400-frame read is now − 50 ms.
                    stamp.nanoTime + (frames - stamp.framePosition) * 1_000_000_000L / RATE
                else now - read * 1_000_000_000L / RATE
                frames += read
                bytes.clear()
                for (i in 0 until read) bytes.putShort(pcm[i])
                val b64 = Base64.encodeToString(bytes.array(), 0, read * 2, Base64.NO_WRAP)
                // The wire format is "a|first|sent|data", with both times in milliseconds of
                // System.nanoTime as doubles.
                send("a|${first / 1e6}|${System.nanoTime() / 1e6}|$b64")
            }
        } catch (e: IllegalStateException) {
            // the recorder could not be used; the finally block cleans up
        } finally {
            // runCatching keeps a throwing stop, such as after a failed startRecording, from
            // skipping release.
            runCatching { recorder.stop() }
            recorder.release()
        }
    }

    private fun openCallLink(device: AudioDeviceInfo) {
        callLink = true
        // API 31 and up route through setCommunicationDevice; older versions turn on Bluetooth SCO
        // and undo it in reverse order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audio.setCommunicationDevice(device)
        } else {
            @Suppress("DEPRECATION")
            audio.startBluetoothSco()
            @Suppress("DEPRECATION")
            audio.isBluetoothScoOn = true
        }
    }

    private fun closeCallLink() {
        if (!callLink) return
        callLink = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audio.clearCommunicationDevice()
        } else {
            @Suppress("DEPRECATION")
            audio.isBluetoothScoOn = false
            @Suppress("DEPRECATION")
            audio.stopBluetoothSco()
        }
    }

    /** Stops capturing; with [tell] the stopped state is reported if a capture was running. */
    fun stop(tell: Boolean = true) {
        val t = thread
        // running is cleared before the join so that the loop can exit. The join waits at most 500
        // ms, far longer than one 50 ms chunk read.
        running = false
        thread = null
        t?.join(500L)
        closeCallLink()
        // A stopped state is sent only when a capture thread existed, so a stop while idle stays
        // silent.
        if (t != null && tell) state(false, "", "", null)
    }

    fun release() {
        stop(false)
        // Unregistering only when listening avoids removing a callback that was never added.
        if (listening) audio.unregisterAudioDeviceCallback(devices)
        listening = false
    }

    companion object {
        const val PERMISSION_REQUEST = 71
        private const val RATE = 48000
        /**
         * 2400 frames at 48000 Hz is 50 ms, which is 4800 bytes or 6400 base64 characters per
         * chunk.
         */
        private const val CHUNK = 2400
    }
}
