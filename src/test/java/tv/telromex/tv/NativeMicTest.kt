/*
 * Exercises the microphone ops: listing inputs, the permission request and its answer, capture
 * chunks, and stopping. ShadowAudioRecord's source feeds a counting ramp, so the decoded chunk
 * contents can be checked exactly. The AudioManager shadow supplies the input devices. The
 * permission answer is delivered by calling onRequestPermissionsResult directly with the request
 * code the activity asked with.
 */
package tv.telromex.tv

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioSystem
import android.util.Base64
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers.getField
import org.robolectric.util.ReflectionHelpers.setField

/** The microphone through the bridge, the capture played by Robolectric's AudioRecord. */
@RunWith(RobolectricTestRunner::class)
class NativeMicTest {
    private fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
    /** The builder knows only output types, so the built-in microphone's port type is set by hand. */
    private fun builtinMic() = device(AudioDeviceInfo.TYPE_USB_DEVICE).also {
        // Overwrites the type of the device's hidden port, so the audio shadow reports the device
        // as the built-in microphone.
        setField(getField<Any>(it, "mPort"), "mType", AudioSystem.DEVICE_IN_BUILTIN_MIC)
    }
    private fun Page.audio() = shadowOf(activity.getSystemService(AudioManager::class.java))
    /**
     * 71 is the request code the activity is checked to use in capture; 0 is PERMISSION_GRANTED.
     */
    private fun Page.answer(granted: Boolean) = activity.onRequestPermissionsResult(71,
        arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(if (granted) 0 else PackageManager.PERMISSION_DENIED))
    private fun Page.lastState() = of("state").last().toString()

    @Test
    fun capture() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            var next = 0
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Each sample is the running count modulo 30000, so a chunk's first sample tells
                // how many samples came before it, until the count wraps at 30000.
                for (i in 0 until size) data[offset + i] = (next++ % 30000).toShort()
                return size
            }
        })
        val page = Page.greeted()
        // Two built-in microphones and one USB device are offered, yet the reply lists two inputs:
        // the built-in pair appears once, labelled for the phone, followed by the USB one.
        page.audio().setInputDevices(listOf(builtinMic(), builtinMic(), device(AudioDeviceInfo.TYPE_USB_DEVICE)))
        page.say("""{"op":"inputs"}""")
        val inputs = page.of("inputs").last().getJSONArray("inputs")
        assertEquals(listOf("This phone", "builtin", "usb"),
            listOf(inputs.getJSONObject(0).getString("label"), inputs.getJSONObject(0).getString("kind"), inputs.getJSONObject(1).getString("kind")))
        assertEquals(2, inputs.length())

        // Before the permission is granted, a start only asks for it and does not report on.
        page.say("""{"op":"start","id":""}""")
        assertEquals(71, shadowOf(page.activity).lastRequestedPermission.requestCode)
        // The grant goes on the application shadow first, so the activity's own permission check
        // passes when the answer arrives.
        shadowOf(page.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        page.answer(true)
        assertTrue(page.lastState().contains("\"on\":true"))
        // Capture delivers from its own thread, so wait until two "a|" chunks have arrived.
        page.until { page.got.count { it.startsWith("a|") } >= 2 }
        val chunks = page.got.filter { it.startsWith("a|") }.take(2).map { it.split("|") }
        // The fourth |-separated field is Base64 of little-endian 16-bit PCM.
        val pcm = ByteBuffer.wrap(Base64.decode(chunks[1][3], Base64.DEFAULT)).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        assertEquals(2400, pcm.remaining())
        // The second chunk holds 2400 samples starting at 2400, so the first held 0 to 2399 and
        // the chunks join with no gap.
        assertEquals(2400.toShort(), pcm.get(0))
        // In each chunk the third field is never below the second.
        assertTrue(chunks[1][2].toDouble() >= chunks[1][1].toDouble())
        page.say("""{"op":"stop"}""")
        assertEquals("""{"t":"state","on":false,"id":"","label":""}""", page.lastState())
    }

    @Test
    fun rules() {
        val page = Page.greeted()
        page.say("""{"op":"start","id":""}""")
        // A denial leaves capture off and reports the error in the state message.
        page.answer(false)
        assertEquals("""{"t":"state","on":false,"id":"","label":"","error":"The app is not allowed to use the microphone."}""",
            page.lastState())
        shadowOf(page.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // No device has id "99", so the start fails, and the state keeps the requested id.
        page.say("""{"op":"start","id":"99"}""")
        assertEquals("""{"t":"state","on":false,"id":"99","label":"","error":"That microphone is gone."}""", page.lastState())
        // After hello, a device that comes is told at once.
        val lists = page.of("inputs").size
        // Each device added after hello brings exactly one more inputs message.
        page.audio().addInputDevice(device(AudioDeviceInfo.TYPE_USB_DEVICE), true)
        assertEquals(lists + 1, page.of("inputs").size)
        // Leaving the foreground stops the capture.
        page.say("""{"op":"start","id":""}""")
        assertTrue(page.lastState().contains("\"on\":true"))
        // Pausing and stopping the activity ends the capture, and the page gets an off state with
        // no error.
        page.controller.pause().stop()
        assertEquals("""{"t":"state","on":false,"id":"","label":""}""", page.lastState())
    }
}
