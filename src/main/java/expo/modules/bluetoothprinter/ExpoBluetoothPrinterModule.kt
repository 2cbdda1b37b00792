package expo.modules.bluetoothprinter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import java.io.OutputStream

class ExpoBluetoothPrinterModule : Module() {

    private var outputStream: OutputStream? = null
    private var bluetoothSocket: BluetoothSocket? = null
    /**
     * Resolved on first use rather than at construction; null when the device has no Bluetooth
     * adapter.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        getContext().getSystemService(BluetoothManager::class.java)?.adapter
    }

    private var debugMode: Boolean = false

    /**
     * Throws when the React context is gone, so Bluetooth lookups fail instead of running without
     * a context.
     */
    private fun getContext(): Context =
            appContext.reactContext ?: throw Exceptions.ReactContextLost()

    private val ESC_INIT = byteArrayOf(0x1B, 0x40)
    private val LF = byteArrayOf(0x0A)
    private val ALIGN_LEFT = byteArrayOf(0x1B, 0x61, 0x00)
    private val ALIGN_CENTER = byteArrayOf(0x1B, 0x61, 0x01)
    private val ALIGN_RIGHT = byteArrayOf(0x1B, 0x61, 0x02)
    private val BOLD_ON = byteArrayOf(0x1B, 0x45, 0x01)
    private val BOLD_OFF = byteArrayOf(0x1B, 0x45, 0x00)
    private val UNDERLINE_ON = byteArrayOf(0x1B, 0x2D, 0x01)
    private val UNDERLINE_OFF = byteArrayOf(0x1B, 0x2D, 0x00)
    private val FONT_SIZE_NORMAL = byteArrayOf(0x1D, 0x21, 0x00)
    private val FONT_SIZE_MEDIUM = byteArrayOf(0x1D, 0x21, 0x11)
    private val FONT_SIZE_LARGE = byteArrayOf(0x1D, 0x21, 0x22)

    private val CUT_PAPER = byteArrayOf(0x1D, 0x56, 0x00)

    private val OPEN_CASHBOX = byteArrayOf(0x1B, 0x70, 0x00, 0x64.toByte(), 0x64.toByte())
    private val BLACK_MARK_ON = byteArrayOf(0x1D, 0x06, 0x01)
    private val BLACK_MARK_OFF = byteArrayOf(0x1D, 0x06, 0x00)

    private val SET_DARKNESS = byteArrayOf(0x1B, 0x37, 0x07) // ESC 7 n
    private val SET_DARKNESS_GS_K = byteArrayOf(0x1D, 0x28, 0x4B, 0x02, 0x00, 0x31, 0x07) // GS ( K
    private val SET_DARKNESS_RONGTA = byteArrayOf(0x1B, 0x1E, 0x44, 0x07) // Rongta extension
    private val SET_LINE_SPACE_24 = byteArrayOf(0x1B, 0x33, 0x18)
    private val SET_LINE_SPACE_30 = byteArrayOf(0x1B, 0x33, 0x1E)
    private val SELECT_BIT_IMAGE_MODE = byteArrayOf(0x1B, 0x2A, 0x21)
    /**
     * Matched as substrings of the lowercased name, so short entries like "pt" also hit unrelated
     * names; the repeated "pos" changes nothing.
     */
    private val PRINTER_NAME_KEYWORDS: List<String> = listOf(
        "printer", "pos", "tm-", "rp-", "epson", "star", "zebra", "bixolon", "rongta", "munbyn",
        "mpos", "sunmi", "print", "pt", "thermal", "pos", "invoice", "receipt", "label"
    ).map { it.lowercase() }
    /**
     * The class check runs first and the name match is only a fallback; a device with no name and
     * no class match is never treated as a printer.
     */
    private fun isPrinterDevice(device: BluetoothDevice): Boolean {
        val deviceClass = device.bluetoothClass?.deviceClass
        if (deviceClass != null) {
            val majorClass = device.bluetoothClass?.majorDeviceClass
            // Keeps bits 7 through 11 of the class, e.g. 0x0684 gives 0x0680.
            val minorClass = deviceClass and 0xF80
            if (majorClass == 0x06 && (minorClass == 0x0400)) return true
            if (majorClass == 0x05 || device.bluetoothClass?.hasService(32) == true) return true
        }
        val name = device.name?.lowercase() ?: return false
        return PRINTER_NAME_KEYWORDS.any { name.contains(it) }
    }
    // Packs 24 vertical pixels of column x, starting at row y, into 3 bytes (top pixel in the high bit);
    // only pure black pixels set a bit.
    private fun recollectSlice(y: Int, x: Int, bitmap: Bitmap, imageHeight: Int): ByteArray {
        val bytes = ByteArray(3)
        for (k in 0..2) {
            var slice = 0
            for (b in 0..7) {
                val yy = y + k * 8 + b
                // Rows below the image or columns past its width stay unset, so the last band may
                // cover fewer than 24 rows.
                if (yy < imageHeight && x < bitmap.width) {
                    val pixel = bitmap.getPixel(x, yy)
                    // Only exact opaque black sets a bit; grey or translucent pixels print blank.
                    if (pixel == Color.BLACK) {
                        slice = slice or (1 shl (7 - b))
                    }
                }
            }
            bytes[k] = slice.toByte()
        }
        return bytes
    }

}
