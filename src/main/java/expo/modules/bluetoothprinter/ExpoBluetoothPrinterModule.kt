/*
 * Exposes a Bluetooth printer bridge to JavaScript as an Expo module. connectToDevice opens one
 * RFCOMM socket and keeps its output stream in a field, and later print, format, cut, drawer and
 * bitmap calls write their command bytes to that stream. Most of those functions first reject with
 * NOT_CONNECTED when no stream exists, then write, flush and resolve true, or reject with their
 * own code on IOException. Device listing filters bonded devices by Bluetooth class or name
 * keywords, after a BLUETOOTH_CONNECT check from API level S on. Images arrive as Base64, are
 * thresholded to pure black and white, and are sent either as one raster block or as 24-dot bands.
 */
package expo.modules.bluetoothprinter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import androidx.core.content.ContextCompat
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.IOException
import java.io.OutputStream
import java.util.Base64
import java.util.UUID

/**
 * Holds one printer session at a time in outputStream and bluetoothSocket; every registered
 * function reads these fields, and only connectToDevice and closeConnection replace them.
 */
class ExpoBluetoothPrinterModule : Module() {

    /**
     * Set only after a socket connects and cleared by closeConnection; most functions treat null
     * as not connected, so this field is the gate for printing.
     */
    private var outputStream: OutputStream? = null
    /**
     * Kept beside the stream so status checks can ask whether the socket is still connected and
     * closeConnection can close it; it is assigned before connect is tried, so a failed connect
     * leaves it set until the catch clears it.
     */
    private var bluetoothSocket: BluetoothSocket? = null
    /**
     * Resolved on first access and then cached, including a null result when no BluetoothManager
     * or adapter exists; that first access also needs a live React context, since getContext
     * throws otherwise.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        getContext().getSystemService(BluetoothManager::class.java)?.adapter
    }

    /**
     * Only gates println output: the brightness statistics of the two bitmap functions and the
     * close error message.
     */
    private var debugMode: Boolean = false

    /**
     * Throws instead of returning null when the React context is gone.
     */
    private fun getContext(): Context =
            appContext.reactContext ?: throw Exceptions.ReactContextLost()

    /**
     * Hands the promise to IsSunmiDeviceFunction together with an empty argument array; this
     * module does not settle that promise itself.
     */
    private fun checkSunmiDevice(promise: Promise) =
            IsSunmiDeviceFunction().invoke(emptyArray(), promise)

    /**
     * Command byte sequences written unchanged by the functions below; alignment and font-size
     * entries are picked by the integer codes passed in from JavaScript.
     */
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
    /**
     * Chosen between by the flag given to enableBlackMark.
     */
    private val BLACK_MARK_ON = byteArrayOf(0x1D, 0x06, 0x01)
    private val BLACK_MARK_OFF = byteArrayOf(0x1D, 0x06, 0x00)

    /**
     * All three darkness commands are written one after another at the start of both bitmap
     * functions, before any image bytes.
     */
    private val SET_DARKNESS = byteArrayOf(0x1B, 0x37, 0x07) // ESC 7 n
    private val SET_DARKNESS_GS_K = byteArrayOf(0x1D, 0x28, 0x4B, 0x02, 0x00, 0x31, 0x07) // GS ( K
    private val SET_DARKNESS_RONGTA = byteArrayOf(0x1B, 0x1E, 0x44, 0x07) // Rongta extension
    /**
     * The 24-dot spacing is set before ESC * bands are printed and the 30-dot one is written after
     * the last band.
     */
    private val SET_LINE_SPACE_24 = byteArrayOf(0x1B, 0x33, 0x18)
    private val SET_LINE_SPACE_30 = byteArrayOf(0x1B, 0x33, 0x1E)
    /**
     * Starts each ESC * band; printBitmapWithESCStar follows it with the column count as two bytes
     * and then three bytes per column.
     */
    private val SELECT_BIT_IMAGE_MODE = byteArrayOf(0x1B, 0x2A, 0x21)
    /**
     * Matched as substrings of the lowercased device name, so a short entry also matches inside
     * longer words; the map makes sure every entry is lowercase.
     */
    private val PRINTER_NAME_KEYWORDS: List<String> = listOf(
        "printer", "pos", "tm-", "rp-", "epson", "star", "zebra", "bixolon", "rongta", "munbyn",
        "mpos", "sunmi", "print", "pt", "thermal", "pos", "invoice", "receipt", "label"
    ).map { it.lowercase() }
    /**
     * A true result from the class checks wins. An imaging device whose minor bits equal 0x0680,
     * any peripheral, or any device advertising the rendering service counts as a printer;
     * otherwise the name decides.
     */
    private fun isPrinterDevice(device: BluetoothDevice): Boolean {
        val deviceClass = device.bluetoothClass?.deviceClass
        if (deviceClass != null) {
            val majorClass = device.bluetoothClass?.majorDeviceClass
            // Keeps bits 7 through 11 of the class, e.g. 0x0684 gives 0x0680, an imaging printer.
            val minorClass = deviceClass and 0xF80
            if (majorClass == BluetoothClass.Device.Major.IMAGING && (minorClass == 0x0680)) return true
            if (majorClass == BluetoothClass.Device.Major.PERIPHERAL || device.bluetoothClass?.hasService(BluetoothClass.Service.RENDER) == true) return true
        }
        // A device without a name, and without a matching class, is left out; for example the name
        // 'Thermal-58' lowercases to 'thermal-58' and matches 'thermal'.
        val name = device.name?.lowercase() ?: return false
        return PRINTER_NAME_KEYWORDS.any { name.contains(it) }
    }
    // Packs 24 vertical pixels of column x, starting at row y, into 3 bytes (top pixel in the high bit);
    // only pure black pixels set a bit.
    private fun recollectSlice(y: Int, x: Int, bitmap: Bitmap, imageHeight: Int): ByteArray {
        // Byte k covers rows y+8k through y+8k+7; for example y = 0, k = 1, b = 3 reads row 11
        // and, if that pixel is black, sets 1 shl 4 = 0x10.
        val bytes = ByteArray(3)
        for (k in 0..2) {
            var slice = 0
            for (b in 0..7) {
                val yy = y + k * 8 + b
                // Rows past the bottom of the image leave their bits at 0, which pads the last
                // band when the height is not a multiple of 24.
                if (yy < imageHeight && x < bitmap.width) {
                    val pixel = bitmap.getPixel(x, yy)
                    // Exact equality works because the bitmap passed in holds only Color.BLACK or
                    // Color.WHITE, as written by the thresholding loop.
                    if (pixel == Color.BLACK) {
                        slice = slice or (1 shl (7 - b))
                    }
                }
            }
            bytes[k] = slice.toByte()
        }
        return bytes
    }

  override fun definition() = ModuleDefinition {
    // The name under which JavaScript looks up this module.
    Name("ExpoBluetoothPrinter")
    
    
    /**
     * Initialize printer
     */
    AsyncFunction("initPrinter") { promise: Promise ->
      try {
        // Tests only that a stream exists, not that the socket is still connected; isPrinterReady
        // tests both.
        if (outputStream == null) {
          promise?.reject("NOT_CONNECTED", "Printer not connected", null)
          return@AsyncFunction
        }
        
        // Sends the initialize command alone and flushes it at once.
        outputStream?.write(ESC_INIT)
        outputStream?.flush()
        promise?.resolve(true)
      } catch (e: IOException) {
        promise?.reject("INIT_FAILED", "Failed to initialize printer: ${e.message}", e)
      }
    }
    
    /**
     * Check if printer is ready
     */
    AsyncFunction("isPrinterReady") { promise: Promise ->
      try {
        // Needs the socket to report connected and a stream to exist; any exception resolves false
        // instead of rejecting.
        val isReady = bluetoothSocket?.isConnected == true && outputStream != null
        promise?.resolve(isReady)
      } catch (e: Exception) {
        promise?.resolve(false)
      }
    }
    
    /**
     * Check if device is Sunmi
     */
    AsyncFunction("isSunmiDevice") { promise: Promise ->
      checkSunmiDevice(promise)
    }
    
    /**
     * Get printer connection status
     */
    AsyncFunction("getPrinterStatus") { promise: Promise ->
      try {
        // Same test as isPrinterReady, returned as a string; an exception becomes an 'ERROR: ...'
        // string rather than a rejection.
        if (outputStream != null && bluetoothSocket?.isConnected == true) {
          promise?.resolve("CONNECTED")
        } else {
          promise?.resolve("DISCONNECTED")
        }
      } catch (e: Exception) {
        promise?.resolve("ERROR: ${e.message}")
      }
    }

    /**
     * Set debug mode for verbose logging
     * @param enabled Enable or disable debug mode
     */
    AsyncFunction("setDebugMode") { enabled: Boolean, promise: Promise ->
      debugMode = enabled
      // Nothing is sent to the printer; the flag only affects later bitmap prints and
      // closeConnection.
      promise?.resolve(true)
    }

    /**
     * Print text with line feed
     * @param text The text to print
     */
    AsyncFunction("printText") { text: String, promise: Promise ->
      try {
        if (outputStream == null) {
          promise?.reject("NOT_CONNECTED", "Printer not connected", null)
          return@AsyncFunction
        }
        
        // ESC_INIT goes first, so formatting left by earlier calls such as setAlignment or
        // setLineSpacing is reset before this line.
        outputStream?.write(ESC_INIT)
        // The text is sent as UTF-8 bytes with no code-page command, and the LF after it ends the
        // line.
        outputStream?.write(text.toByteArray(Charsets.UTF_8))
        outputStream?.write(LF)
        outputStream?.flush()
        promise?.resolve(true)
      } catch (e: IOException) {
        promise?.reject("PRINT_FAILED", "Failed to print: ${e.message}", e)
      }
    }
    
    /**
     * Print text with font size, bold, and underline options
     * @param text The text to print
     * @param size Font size multiplier (1-5): 1=normal, 2-3=medium, 4-5=large
     * @param bold Enable bold formatting
     * @param underline Enable underline formatting
     */
    AsyncFunction("printTextWithFont") {
      text: String, size: Int, bold: Boolean, underline: Boolean, promise: Promise ->
      try {
        if (outputStream == null) {
          promise?.reject("NOT_CONNECTED", "Printer not connected", null)
          return@AsyncFunction
        }
        
        outputStream?.write(ESC_INIT)
        
        // size maps to three commands: 1 is normal, 2 or 3 is medium, 4 or 5 is large; 0, negative
        // values and anything above 5 fall back to normal, so size 7 prints normal.
        when {
          size in 1..1 -> outputStream?.write(FONT_SIZE_NORMAL)
          size in 2..3 -> outputStream?.write(FONT_SIZE_MEDIUM)
          size in 4..5 -> outputStream?.write(FONT_SIZE_LARGE)
          else -> outputStream?.write(FONT_SIZE_NORMAL)
        }
        
        if (bold) {
          outputStream?.write(BOLD_ON)
        }
        
        if (underline) {
          outputStream?.write(UNDERLINE_ON)
        }
        
        outputStream?.write(text.toByteArray(Charsets.UTF_8))
        outputStream?.write(LF)
        
        // Bold and underline are switched off after the LF, so the whole line carries them and the
        // next call starts without them; the size is reset to normal as well.
        if (bold) {
          outputStream?.write(BOLD_OFF)
        }
        
        if (underline) {
          outputStream?.write(UNDERLINE_OFF)
        }
        outputStream?.write(FONT_SIZE_NORMAL)
        
        outputStream?.flush()
        promise?.resolve(true)
      } catch (e: IOException) {
        promise?.reject("PRINT_FAILED", "Failed to print: ${e.message}", e)
      }
    }
    
    /**
     * Set text alignment
     * @param alignment 0=left, 1=center, 2=right
     */
    AsyncFunction("setAlignment") { alignment: Int, promise: Promise ->
      try {
        if (outputStream == null) {
          promise?.reject("NOT_CONNECTED", "Printer not connected", null)
          return@AsyncFunction
        }
        
        // Any code other than 0, 1 or 2 means left. The setting is flushed on its own and applies
        // to text from later calls, unless such a call begins with ESC_INIT, as printText and
        // printTextWithFont do.
        when (alignment) {
          0 -> outputStream?.write(ALIGN_LEFT)
          1 -> outputStream?.write(ALIGN_CENTER)
          2 -> outputStream?.write(ALIGN_RIGHT)
          else -> outputStream?.write(ALIGN_LEFT)
        }
        outputStream?.flush()
        promise?.resolve(true)
      } catch (e: IOException) {
        promise?.reject("ALIGNMENT_FAILED", "Failed to set alignment: ${e.message}", e)
      }
    }
    
    /**
     * Set line spacing
     * @param spacing Line spacing value (0-255)
     */
    AsyncFunction("setLineSpacing") { spacing: Int, promise: Promise ->
      try {
        if (outputStream == null) {
          promise?.reject("NOT_CONNECTED", "Printer not connected", null)
          return@AsyncFunction
        }
        
        // ESC 3 n: Set line spacing
        val validSpacing = spacing.coerceIn(0, 255)
        // coerceIn clamps before toByte, so 300 is sent as 255 and -5 as 0 rather than wrapping.
        outputStream?.write(byteArrayOf(0x1B, 0x33, validSpacing.toByte()))
        outputStream?.flush()
        promise?.resolve(true)
      } catch (e: IOException) {
        promise?.reject("SPACING_FAILED", "Failed to set line spacing: ${e.message}", e)
      }
    }
    
    /**
     * Cut paper
     */
    AsyncFunction("cutPaper") { promise: Promise ->
      try {
        if (outputStream == null) {
          promise?.reject("NOT_CONNECTED", "Printer not connected", null)
          return@AsyncFunction
        }
        
        // Sent on its own and flushed, with no feed added before it.
        outputStream?.write(CUT_PAPER)
        outputStream?.flush()
        promise?.resolve(true)
      } catch (e: IOException) {
        promise?.reject("CUT_FAILED", "Failed to cut paper: ${e.message}", e)
      }
    }
    
    /**
     * Print barcode
     * @param content Barcode content
     * @param type Barcode type: 0=UPC-A, 1=UPC-E, 2=EAN13, 3=EAN8, 4=CODE39, 5=ITF, 6=CODABAR, 7=CODE93, 8=CODE128
     * @param height Barcode height (1-255)
     * @param width Barcode width (1-6)
     * @param hriPosition HRI text position: 0=none, 1=above, 2=below, 3=both
     */
    AsyncFunction("printBarcode") {
      content: String,
      type: Int,
      height: Int,
      width: Int,
      hriPosition: Int,
      promise: Promise ->
      try {
        if (outputStream == null) {
          promise?.reject("NOT_CONNECTED", "Printer not connected", null)
          return@AsyncFunction
        }
        
        // Set barcode height
        val validHeight = height.coerceIn(1, 255)
        // Each setting is clamped to its range before it becomes one byte; for example a height of
        // 400 is sent as 255 and a width of 0 as 1.
        outputStream?.write(byteArrayOf(0x1D, 0x68, validHeight.toByte()))
        
        // Set barcode width
        val validWidth = width.coerceIn(1, 6)
        outputStream?.write(byteArrayOf(0x1D, 0x77, validWidth.toByte()))
        
        // Set HRI position
        val validHriPosition = hriPosition.coerceIn(0, 3)
        outputStream?.write(byteArrayOf(0x1D, 0x48, validHriPosition.toByte()))
        
        // Print barcode
        // GS k m n d1...dn, m = 65 (UPC-A) to 73 (CODE128)
        val validType = type.coerceIn(0, 8)
        // Type codes 0 to 8 become 65 to 73 by adding 65, so 8 gives 73; out-of-range types are
        // clamped first, so -1 prints as type 0.
        outputStream?.write(byteArrayOf(0x1D, 0x6B, (65 + validType).toByte()))
        val contentBytes = content.toByteArray(Charsets.UTF_8)
        // OutputStream.write(Int) sends only the low 8 bits, so this is a single length byte
        // counting UTF-8 bytes, not characters.
        outputStream?.write(contentBytes.size)
        outputStream?.write(contentBytes)
        outputStream?.write(LF)
        
        outputStream?.flush()
        promise?.resolve(true)
      } catch (e: IOException) {
        promise?.reject("BARCODE_FAILED", "Failed to print barcode: ${e.message}", e)
      }
    }
    
    /**
     * Print QR code
     * @param content QR code content
     * @param moduleSize QR code module size (1-16)
     * @param errorLevel Error correction level: 0=L, 1=M, 2=Q, 3=H
     */
    AsyncFunction("printQRCode") {
      content: String,
      moduleSize: Int,
      errorLevel: Int,
      promise: Promise ->
      try {
        if (outputStream == null) {
          promise?.reject("NOT_CONNECTED", "Printer not connected", null)
          return@AsyncFunction
        }
        
        // Set QR code size
        val validModuleSize = moduleSize.coerceIn(1, 16)
        // Module size and error level are each clamped and then sent as their own GS ( k function,
        // with a fixed three-byte parameter length.
        outputStream?.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, validModuleSize.toByte()))
        
        // Set QR code error correction level
        val validErrorLevel = errorLevel.coerceIn(0, 3)
        // Levels 0 to 3 are offset by 48, giving the ASCII digits '0' to '3'.
        outputStream?.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, (48 + validErrorLevel).toByte()))
        
        // Store QR code data
        // GS ( k pL pH cn fn m [data]
        val contentBytes = content.toByteArray(Charsets.UTF_8)
        // The length counts the three bytes 0x31 0x50 0x30 plus the data; for example 300 content
        // bytes give 303, sent as pL = 47 and pH = 1.
        val dataLength = contentBytes.size + 3
        val pL = dataLength % 256
        val pH = dataLength / 256
        outputStream?.write(byteArrayOf(0x1D, 0x28, 0x6B, pL.toByte(), pH.toByte(),
          0x31, 0x50, 0x30))
        // The stored data is printed only by the next command, so the store has to come first and
        // the print command last.
        outputStream?.write(contentBytes)
        
        // Print QR code
        outputStream?.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30))
        
        outputStream?.write(LF)
        outputStream?.flush()
        promise?.resolve(true)
      } catch (e: IOException) {
        promise?.reject("QRCODE_FAILED", "Failed to print QR code: ${e.message}", e)
      }
    }
    
    /**
     * Print table from native using formatted text
     * @param headers Array of column headers
     * @param widths Array of column widths (in characters)
     * @param alignments Array of column alignments: 0=left, 1=center, 2=right
     * @param rows Array of rows, each row is an array of cell strings
     */
    AsyncFunction("printTableWithAlignments") {
      headers: Array<String>,
      widths: Array<Int>,
      alignments: Array<Int>,
      rows: Array<Array<String>>,
      promise: Promise ->
      try {
        if (outputStream == null) {
          promise?.reject("NOT_CONNECTED", "Printer not connected", null)
          return@AsyncFunction
        }
        
        // Set initial alignment to left for headers
        outputStream?.write(ESC_INIT)
        
        // Print headers
        for (i in headers.indices) {
          // A missing alignment or width entry defaults to 0 (left) or 20 characters; each cell
          // writes its own alignment command just before its text.
          val align = alignments.getOrNull(i) ?: 0
          setAlignmentForTable(align)
          val header = headers[i]
          val width = widths.getOrNull(i) ?: 20
          // padEnd followed by substring makes every cell exactly width characters long: 'abc' at
          // width 5 becomes 'abc  ', and 'abcdefg' becomes 'abcde'.
          val paddedHeader = header.padEnd(width, ' ')
          outputStream?.write(paddedHeader.substring(0, width).toByteArray(Charsets.UTF_8))
        }
        // One LF ends the header line; each row below gets its own LF after its cells.
        outputStream?.write(LF)
        
        // Print rows
        for (row in rows) {
          // Walks each row's own cells, so once a row has more cells than there are width or
          // alignment entries, the extra cells use width 20 and left alignment.
          for (i in row.indices) {
            val align = alignments.getOrNull(i) ?: 0
            setAlignmentForTable(align)
            val cell = row[i]
            val width = widths.getOrNull(i) ?: 20
            val paddedCell = cell.padEnd(width, ' ')
            outputStream?.write(paddedCell.substring(0, width).toByteArray(Charsets.UTF_8))
          }
          outputStream?.write(LF)
        }
        
        outputStream?.flush()
        promise?.resolve(true)
      } catch (e: IOException) {
        promise?.reject("TABLE_FAILED", "Failed to print table: ${e.message}", e)
      }
    }
    
    /**
     * Print receipt with predefined format
     * @param header Receipt header
     * @param items Array of items, each item is an object with name and price
     * @param footer Receipt footer
     */
    AsyncFunction("printReceipt") {
      header: String,
      items: Array<Any>,
      footer: String,
      promise: Promise ->
      try {
        if (outputStream == null) {
          promise?.reject("NOT_CONNECTED", "Printer not connected", null)
          return@AsyncFunction
        }
        
        // The layout, in order: a centered, bold, medium-size header and a blank line, then
        // left-aligned items, then a right-aligned bold footer, then a cut.
        outputStream?.write(ESC_INIT)
        
        // Print header centered
        outputStream?.write(ALIGN_CENTER)
        outputStream?.write(BOLD_ON)
        outputStream?.write(FONT_SIZE_MEDIUM)
        outputStream?.write(header.toByteArray(Charsets.UTF_8))
        outputStream?.write(LF)
        // Bold and size are reset after the header's LF so that the item lines print in normal
        // type.
        outputStream?.write(BOLD_OFF)
        outputStream?.write(FONT_SIZE_NORMAL)
        outputStream?.write(LF)
        
        // Print items
        outputStream?.write(ALIGN_LEFT)
        for (item in items) {
          if (item is Map<*, *>) {
            // A missing name or price becomes an empty string. The name is then padded to 20
            // columns, so 'Tea' gets 17 spaces before its price, while a name of 20 or more
            // characters gets none and the price follows it directly.
            val name = item["name"]?.toString() ?: ""
            val price = item["price"]?.toString() ?: ""
            // Calculate padding to align price to the right
            val line = name + " ".repeat(20 - name.length.coerceAtMost(20)) + price
            outputStream?.write(line.toByteArray(Charsets.UTF_8))
            outputStream?.write(LF)
          } else {
            throw IllegalArgumentException("Item must be an object with name and price")
          }
        }
        outputStream?.write(LF)
        
        // Print footer
        outputStream?.write(ALIGN_RIGHT)
        outputStream?.write(BOLD_ON)
        outputStream?.write(footer.toByteArray(Charsets.UTF_8))
        outputStream?.write(LF)
        outputStream?.write(BOLD_OFF)
        
        // Cut paper
        outputStream?.write(CUT_PAPER)
        // CUT_PAPER is written before the flush, so the cut goes out together with the rest of the
        // receipt.
        outputStream?.flush()
        promise?.resolve(true)
      } catch (e: IOException) {
        promise?.reject("RECEIPT_FAILED", "Failed to print receipt: ${e.message}", e)
      }
    }
    
    /**
     * Send raw data to printer
     * @param data Raw ESC/POS data as Base64 string
     */
    AsyncFunction("sendRawData") { data: String, promise: Promise ->
      try {
        if (outputStream == null) {
          promise?.reject("NOT_CONNECTED", "Printer not connected", null)
          return@AsyncFunction
        }
        
        // Uses the basic Base64 decoder; malformed input throws IllegalArgumentException, which
        // the broader Exception catch turns into RAW_DATA_FAILED. The decoded bytes go to the
        // printer unchanged.
        val decodedData = Base64.getDecoder().decode(data)
        outputStream?.write(decodedData)
        outputStream?.flush()
        promise?.resolve(true)
      } catch (e: Exception) {
        promise?.reject("RAW_DATA_FAILED", "Failed to send raw data: ${e.message}", e)
      }
    }
    
    /**
     * Open cash box (ESC/POS)
     */
    AsyncFunction("openCashBox") { promise: Promise ->
      try {
        if (outputStream == null) {
          promise?.reject("NOT_CONNECTED", "Printer not connected", null)
          return@AsyncFunction
        }
        
        // Sent unchanged from OPEN_CASHBOX and flushed at once.
        outputStream?.write(OPEN_CASHBOX)
        outputStream?.flush()
        promise?.resolve(true)
      } catch (e: IOException) {
        promise?.reject("CASHBOX_FAILED", "Failed to open cash box: ${e.message}", e)
      }
    }
    
    /**
     * Enable or disable black mark
     * @param enabled true to enable black mark, false to disable
     */
    AsyncFunction("enableBlackMark") { enabled: Boolean, promise: Promise ->
      try {
        if (outputStream == null) {
          promise?.reject("NOT_CONNECTED", "Printer not connected", null)
          return@AsyncFunction
        }
        
        val command = if (enabled) BLACK_MARK_ON else BLACK_MARK_OFF
        outputStream?.write(command)
        outputStream?.flush()
        promise?.resolve(true)
      } catch (e: IOException) {
        promise?.reject("BLACK_MARK_FAILED", "Failed to set black mark: ${e.message}", e)
      }
    }
    
    /**
     * Start transaction
     */
    AsyncFunction("startTransaction") { promise: Promise ->
      try {
        if (outputStream == null) {
          promise?.reject("NOT_CONNECTED", "Printer not connected", null)
          return@AsyncFunction
        }
        
        // Reset the printer
        outputStream?.write(ESC_INIT)
        // Unlike the other commands, this reset is not flushed here; the next call that flushes,
        // such as commitTransaction, pushes it out.
        promise?.resolve(true)
      } catch (e: IOException) {
        promise?.reject("TRANSACTION_FAILED", "Failed to start transaction: ${e.message}", e)
      }
    }
    
    /**
     * Commit transaction
     */
    AsyncFunction("commitTransaction") { promise: Promise ->
      try {
        if (outputStream == null) {
          promise?.reject("NOT_CONNECTED", "Printer not connected", null)
          return@AsyncFunction
        }
        
        // Send cut and finalize
        outputStream?.write(CUT_PAPER)
        // The cut and the flush close the sequence begun by startTransaction; nothing checks that
        // startTransaction ran first.
        outputStream?.flush()
        promise?.resolve(true)
      } catch (e: IOException) {
        promise?.reject("TRANSACTION_FAILED", "Failed to commit transaction: ${e.message}", e)
      }
    }

    // True when the lazily resolved adapter exists; the first call also triggers that lookup.
    AsyncFunction("isBluetoothSupported") { promise: Promise ->
      promise?.resolve(bluetoothAdapter != null)
    }

    AsyncFunction("isBluetoothEnabled") { promise: Promise ->
      val adapter = bluetoothAdapter
      // A missing adapter counts as disabled rather than causing a rejection.
      promise?.resolve(adapter != null && adapter.isEnabled)
    }

    AsyncFunction("getPairedDevices") { promise: Promise ->
      try {
        // BLUETOOTH_CONNECT is a runtime permission only from API level S, so older versions skip
        // the check and count as granted.
        val hasConnectPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
          ContextCompat.checkSelfPermission(
            getContext(),
            android.Manifest.permission.BLUETOOTH_CONNECT
          ) == PackageManager.PERMISSION_GRANTED

        if (!hasConnectPermission) {
          promise?.reject("PERMISSION_DENIED", "BLUETOOTH_CONNECT permission is required", null)
          return@AsyncFunction
        }

        val adapter = bluetoothAdapter
        // A null adapter or null bondedDevices both end as an empty list through orEmpty; each
        // entry is a map of name, which may be null, and address.
        val devices = adapter?.bondedDevices
          ?.filter { isPrinterDevice(it) }
          ?.map { device ->
            mapOf("name" to device.name, "address" to device.address)
          }
          .orEmpty()

        promise?.resolve(devices)
      } catch (e: SecurityException) {
        promise?.reject("PERMISSION_DENIED", "Failed to access paired devices: ${e.message}", e)
      }
    }

    AsyncFunction("getAllPairedDevices") { promise: Promise ->
      try {
        val hasConnectPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
          ContextCompat.checkSelfPermission(
            getContext(),
            android.Manifest.permission.BLUETOOTH_CONNECT
          ) == PackageManager.PERMISSION_GRANTED

        if (!hasConnectPermission) {
          promise?.reject("PERMISSION_DENIED", "BLUETOOTH_CONNECT permission is required", null)
          return@AsyncFunction
        }

        val adapter = bluetoothAdapter
        // Same as getPairedDevices but without the isPrinterDevice filter.
        val devices = adapter?.bondedDevices
          ?.map { device ->
            mapOf("name" to device.name, "address" to device.address)
          }
          .orEmpty()

        promise?.resolve(devices)
      } catch (e: SecurityException) {
        promise?.reject("PERMISSION_DENIED", "Failed to access paired devices: ${e.message}", e)
      }
    }

    AsyncFunction("connectToDevice") { address: String, promise: Promise ->
      try {
        val hasConnectPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
          ContextCompat.checkSelfPermission(
            getContext(),
            android.Manifest.permission.BLUETOOTH_CONNECT
          ) == PackageManager.PERMISSION_GRANTED

        if (!hasConnectPermission) {
          promise?.reject("PERMISSION_DENIED", "BLUETOOTH_CONNECT permission is required", null)
          return@AsyncFunction
        }

        // A missing adapter throws here and is reported as a connection failure
        if (!bluetoothAdapter?.isEnabled!!) {
          // Checked before any socket work, so a disabled adapter gets its own code instead of
          // CONNECTION_FAILED.
          promise?.reject("BLUETOOTH_DISABLED", "Bluetooth is not enabled", null)
          return@AsyncFunction
        }

        // getRemoteDevice throws IllegalArgumentException for a string that is not a valid
        // Bluetooth address, and the catch below reports it as CONNECTION_FAILED.
        val device = bluetoothAdapter?.getRemoteDevice(address)
        if (device == null) {
          throw IllegalArgumentException("Device not found")
        }

        // The socket is stored before connect, so that if connect throws, closeConnection in the
        // catch can close it; connect blocks until it succeeds or fails.
        bluetoothSocket = device.createRfcommSocketToServiceRecord(
          UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        )
        bluetoothSocket?.connect()
        // The stream is set only after connect returns, so the NOT_CONNECTED checks never see a
        // stream from a socket that failed to connect.
        outputStream = bluetoothSocket?.outputStream
        promise?.resolve(true)
      } catch (e: Exception) {
        // Any exception clears both fields before the rejection, leaving the module disconnected.
        closeConnection()
        promise?.reject("CONNECTION_FAILED", "Failed to connect: ${e.message}", e)
      }
    }

    AsyncFunction("closeConnection") { promise: Promise ->
      closeConnection()
      // Resolves true after closing; IOExceptions from closing are handled inside closeConnection.
      promise?.resolve(true)
    }

    AsyncFunction("getPrinterWidth") { address: String, promise: Promise ->
      try {
        val hasConnectPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
          ContextCompat.checkSelfPermission(
            getContext(),
            android.Manifest.permission.BLUETOOTH_CONNECT
          ) == PackageManager.PERMISSION_GRANTED

        if (!hasConnectPermission) {
          promise?.reject("PERMISSION_DENIED", "BLUETOOTH_CONNECT permission is required", null)
          return@AsyncFunction
        }

        // A missing adapter throws here and is reported as a width error
        if (!bluetoothAdapter?.isEnabled!!) {
          promise?.reject("BLUETOOTH_DISABLED", "Bluetooth is not enabled", null)
          return@AsyncFunction
        }

        val device = bluetoothAdapter?.getRemoteDevice(address)
        if (device == null) {
          throw IllegalArgumentException("Device not found")
        }

        // Determine printer width based on device name
        // Common widths: 384px (58mm), 576px (80mm)
        val deviceName = device.name?.lowercase() ?: "unknown"
        val width = when {
          // Chosen from the name alone, with no connection made: any name containing '80', such as
          // 'printer80', gives 576, and anything else, including a device with no name, gives 384.
          deviceName.contains("80") -> 576  // 80mm printer

          else -> 384    // 58mm printer (default)
        }

        promise?.resolve(width)
      } catch (e: Exception) {
        promise?.reject("WIDTH_ERROR", "Failed to get printer width: ${e.message}", e)
      }
    }

    /**
     * Print bitmap image
     * @param data Base64 encoded bitmap data
     */
    AsyncFunction("printBitmap") { data: String, promise: Promise ->
      try {
        // The darkness commands are written and flushed before decoding, so they reach the printer
        // even when the data then fails to decode.
        outputStream?.write(SET_DARKNESS)
        outputStream?.write(SET_DARKNESS_GS_K)
        outputStream?.write(SET_DARKNESS_RONGTA)
        outputStream?.flush()

        val decodedData = Base64.getDecoder().decode(data)

        // decodeByteArray returns null for bytes it cannot decode, which becomes an exception
        // here; bad Base64 has already thrown in decode above, and both end as BITMAP_FAILED.
        val originalBitmap = BitmapFactory.decodeByteArray(decodedData, 0, decodedData.size)
          ?: throw IllegalArgumentException("Invalid bitmap data")

        val imageWidth = originalBitmap.width
        val imageHeight = originalBitmap.height

        // Bytes per raster line, rounded up to whole bytes
        val bytesPerLine = (imageWidth + 7) / 8

        // Holds only pure black or white pixels, which the packing loop below tests by exact
        // equality.
        val blackAndWhiteBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888)

         // 26 bins of 10 gray levels each, with bin 25 also taking 250 to 255 through
         // coerceAtMost; these statistics are gathered on every call but printed only when
         // debugMode is on.
         val brightnessHistogram = IntArray(26)
         var minBrightness = 255
         var maxBrightness = 0
         for (y in 0 until imageHeight) {
           for (x in 0 until imageWidth) {
             val originalPixel = originalBitmap.getPixel(x, y)
             // The weights sum to 1.0, so gray stays within 0 to 255 and toInt truncates; for
             // example RGB (200, 100, 50) gives 59.8 + 58.7 + 5.7 = 124.2, so 124. Alpha is not
             // read.
             val originalGray = (
               Color.red(originalPixel) * 0.299 +
                 Color.green(originalPixel) * 0.587 +
                 Color.blue(originalPixel) * 0.114
               ).toInt()
             if (originalGray < minBrightness) minBrightness = originalGray
             if (originalGray > maxBrightness) maxBrightness = originalGray
             val bin = (originalGray / 10).coerceAtMost(25)
             brightnessHistogram[bin]++
           }
         }

         if (debugMode) {
           println("Bitmap brightness range (GS v 0): min=$minBrightness, max=$maxBrightness")
           println("Brightness distribution (GS v 0):")
           for (i in 0..25) {
             val rangeStart = i * 10
             val rangeEnd = if (i == 25) 255 else (i + 1) * 10 - 1
             val count = brightnessHistogram[i]
             println("  $rangeStart-$rangeEnd: $count pixels")
           }
         }

         // Convert to black and white with a fixed threshold
         for (y in 0 until imageHeight) {
           for (x in 0 until imageWidth) {
             val originalPixel = originalBitmap.getPixel(x, y)
             val originalGray = (
               Color.red(originalPixel) * 0.299 +
                 Color.green(originalPixel) * 0.587 +
                 Color.blue(originalPixel) * 0.114
               ).toInt()
             // Gray below 210 becomes black, so 209 prints and 210 stays white; the ESC * path
             // uses 230 instead, so a light gray such as 220 prints only there.
             val threshold = 210

            blackAndWhiteBitmap.setPixel(x, y, if (originalGray < threshold) Color.BLACK else Color.WHITE)
          }
        }

        // GS v 0: Raster Bit Image
        // Command: GS v 0 m xL xH yL yH [data]
        // Offset: 0x1D 0x76 0x30 m
        val mode = 0x00

        // The header gives the width in bytes and the height in rows as low and high bytes: 384
        // pixels wide is 48 bytes, sent as 48, 0, and 300 rows are sent as 44, 1.
        outputStream?.write(
          byteArrayOf(
            0x1D, 0x76, 0x30, mode.toByte(),
            (bytesPerLine % 256).toByte(), (bytesPerLine / 256).toByte(),
            (imageHeight % 256).toByte(),  (imageHeight / 256).toByte()
          )
        )

         // Each row is exactly bytesPerLine bytes, matching the header; a width of 10 needs 2
         // bytes, and the unused low 6 bits of the last byte stay 0. Pixel x goes into byte x/8
         // under the mask 0x80 shr (x%8), so x = 10 sets 0x20 in byte 1.
         for (y in 0 until imageHeight) {
           val row = ByteArray(bytesPerLine)
           for (x in 0 until imageWidth) {
             if (blackAndWhiteBitmap.getPixel(x, y) == Color.BLACK) {
               // MSB is leftmost, 8 pixels per byte
               row[x / 8] = (row[x / 8].toInt() or (0x80 shr (x % 8))).toByte()
             }
           }
           outputStream?.write(row)
         }

        outputStream?.write(LF)
        outputStream?.flush()
        promise?.resolve(true)
      } catch (e: Exception) {
        promise?.reject("BITMAP_FAILED", "Failed to print bitmap: ${e.message}", e)
      }
    }
    

    /**
     * Print bitmap using ESC * commands
     * ESC * m nL nH [bitmap data]
     */
    AsyncFunction("printBitmapWithESCStar") { data: String, promise: Promise ->
      try {
        // Line spacing is set to 24 dots along with the darkness commands, so the LF after each
        // 24-row band moves the paper exactly one band; SET_LINE_SPACE_30 restores a wider spacing
        // after the last band.
        outputStream?.write(SET_DARKNESS)
        outputStream?.write(SET_DARKNESS_GS_K)
        outputStream?.write(SET_DARKNESS_RONGTA)
        outputStream?.write(SET_LINE_SPACE_24)
        outputStream?.flush()

        val decodedData = Base64.getDecoder().decode(data)

        val originalBitmap = BitmapFactory.decodeByteArray(decodedData, 0, decodedData.size)
          ?: throw IllegalArgumentException("Invalid bitmap data")

        val imageWidth = originalBitmap.width
        val imageHeight = originalBitmap.height

        val blackAndWhiteBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888)

        // Calculate brightness distribution for debugging
        val brightnessHistogram = IntArray(26) // 0-25 (0-255 in steps of 10)
        var minBrightness = 255
        var maxBrightness = 0
        
        for (y in 0 until imageHeight) {
          for (x in 0 until imageWidth) {
            val originalPixel = originalBitmap.getPixel(x, y)
            val originalGray = (
              Color.red(originalPixel) * 0.299 +
                Color.green(originalPixel) * 0.587 +
                Color.blue(originalPixel) * 0.114
              ).toInt()
            if (originalGray < minBrightness) minBrightness = originalGray
            if (originalGray > maxBrightness) maxBrightness = originalGray
            val bin = (originalGray / 10).coerceAtMost(25)
            brightnessHistogram[bin]++
          }
        }
        
        // Print brightness distribution if debug mode is enabled
        if (debugMode) {
          println("Bitmap brightness range (ESC *): min=$minBrightness, max=$maxBrightness")
          println("Brightness distribution (ESC *):")
          for (i in 0..25) {
            val rangeStart = i * 10
            val rangeEnd = if (i == 25) 255 else (i + 1) * 10 - 1
            val count = brightnessHistogram[i]
            println("  $rangeStart-$rangeEnd: $count pixels")
          }
        }
        
        // Convert to black and white with a fixed threshold
        for (y in 0 until imageHeight) {
          for (x in 0 until imageWidth) {
            val originalPixel = originalBitmap.getPixel(x, y)
            val originalGray = (
              Color.red(originalPixel) * 0.299 +
                Color.green(originalPixel) * 0.587 +
                Color.blue(originalPixel) * 0.114
              ).toInt()
            val threshold = 230

            blackAndWhiteBitmap.setPixel(x, y, if (originalGray < threshold) Color.BLACK else Color.WHITE)
          }
        }
        
        // Print using ESC * command
        // Process in 24-row blocks
        for (start in 0 until imageHeight step 24) {
          // 0x1B, 0x2A, 33 for 24-dot density
          outputStream?.write(SELECT_BIT_IMAGE_MODE) 
          // The width in columns follows as nL, nH, so 384 gives 128, 1; then each column sends 3
          // bytes from recollectSlice, 1152 bytes for 384 columns.
          outputStream?.write(byteArrayOf((imageWidth % 256).toByte(), (imageWidth / 256).toByte()))
          
          for (x in 0 until imageWidth) {
            // Bands start at rows 0, 24, 48 and so on; a 50-row image gives three bands, the last
            // holding rows 48 and 49 with zero bits below them.
            val slice = recollectSlice(start, x, blackAndWhiteBitmap, imageHeight)
            outputStream?.write(slice)
          }
          // Each band ends with an LF, which advances the paper by the 24-dot spacing set above.
          outputStream?.write(LF)
        }
        
        // Reset line spacing (ESC 3 30)
        outputStream?.write(SET_LINE_SPACE_30)
        outputStream?.write(LF)
        
        outputStream?.flush()
        promise?.resolve(true)
      } catch (e: Exception) {
        promise?.reject("BITMAP_FAILED", "Failed to print bitmap: ${e.message}", e)
      }
    }
    
    /**
     * Feed paper by specified number of lines
     * @param lines Number of lines to feed
     */
    AsyncFunction("feedPaper") { lines: Int, promise: Promise ->
      try {
        if (outputStream == null) {
          promise?.reject("NOT_CONNECTED", "Printer not connected", null)
          return@AsyncFunction
        }
        
        // Negative counts become 0, leaving only the flush; each fed line is one LF byte.
        val linesToFeed = maxOf(0, lines)
        for (i in 0 until linesToFeed) {
          outputStream?.write(LF)
        }
        outputStream?.flush()
        promise?.resolve(true)
      } catch (e: IOException) {
        promise?.reject("FEED_FAILED", "Failed to feed paper: ${e.message}", e)
      }
    }
  }

  /**
   * Set alignment for table printing
   */
  private fun setAlignmentForTable(alignment: Int) {
    // Writes one alignment command per call straight to the stream without flushing, and the table
    // function flushes once at the end; codes other than 0 to 2 mean left.
    when (alignment) {
      0 -> outputStream?.write(ALIGN_LEFT)
      1 -> outputStream?.write(ALIGN_CENTER)
      2 -> outputStream?.write(ALIGN_RIGHT)
      else -> outputStream?.write(ALIGN_LEFT)
    }
  }

  /**
   * Close Bluetooth connection
   */
  private fun closeConnection() {
    try {
      // The stream is closed before the socket.
      outputStream?.close()
      bluetoothSocket?.close()
    } catch (e: IOException) {
      // Close errors never reach the caller; they are only printed in debug mode.
      if (debugMode) println("Close connection error: ${e.message}")
    } finally {
      // Both fields are cleared in finally, whether or not closing threw, so later NOT_CONNECTED
      // checks and status calls see the printer as disconnected.
      outputStream = null
      bluetoothSocket = null
    }
  }
}
