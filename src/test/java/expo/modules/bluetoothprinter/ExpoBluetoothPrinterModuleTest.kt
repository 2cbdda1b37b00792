/*
 * Drives ExpoBluetoothPrinterModule through Robolectric's Bluetooth shadows and checks, byte by
 * byte, what each JavaScript function sends to the printer or how it settles its Promise. Each
 * test builds the module on first use with the app context, pairs devices on the shadow adapter as
 * needed, and routes a socket's output into `printer`. connect() must run before any print
 * assertion. print() then reads and clears printer.received after every call, so each assertion
 * sees only the bytes of its own call. Expected byte lists are built from sent() for command bytes
 * and text() for the character codes of strings.
 */
package expo.modules.bluetoothprinter

import android.Manifest
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothManager
import android.graphics.Color
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.Base64
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class ExpoBluetoothPrinterModuleTest {
    private val app by lazy { RuntimeEnvironment.getApplication() }
    private val adapter by lazy { app.getSystemService(BluetoothManager::class.java)!!.adapter }
    /**
     * Created on first use inside a test and reused for every call in that test; attached() gives
     * it the Robolectric application's context.
     */
    private val module by lazy { ExpoBluetoothPrinterModule().attached() }
    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh PrinterEnd and
     * received bytes never carry over between tests.
     */
    private val printer = PrinterEnd()
    private val black = Color.BLACK
    private val white = Color.WHITE

    /**
     * Gives the i-th name the address 00:11:22:33:44:0i, so the first device is ...:00 and the
     * second ...:01; the single digit only holds for up to ten names. It also turns the adapter on
     * and makes exactly these devices the bonded set.
     */
    private fun pair(vararg names: String) = names.mapIndexed { i, name ->
        adapter.getRemoteDevice("00:11:22:33:44:0$i").also { shadowOf(it).setName(name) }
    }.also {
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(it.toSet())
    }

    /** Pairs and connects a printer, then forgets what connecting sent. */
    private fun connect() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        pair("POS-58 Printer")
        // The output stream is set before connectToDevice runs, so what the module writes on this
        // device's socket ends up in printer.
        shadowOf(adapter.getRemoteDevice("00:11:22:33:44:00").createRfcommSocketToServiceRecord(UUID.randomUUID()))
            .setOutputStream(printer)
        assertEquals(true, module.call("connectToDevice", "00:11:22:33:44:00").value)
        // Clearing here drops whatever connecting wrote, so the first print() sees only its own
        // bytes.
        printer.received.reset()
    }

    /** Calls a print function, checks that it resolved true and returns the bytes the printer received. */
    private fun print(function: String, vararg args: Any?): List<Int> {
        assertEquals(true, module.call(function, *args).value)
        // Masking with 0xFF turns signed bytes into 0..255, so 0xC3 compares as 195 rather than
        // -61; the reset makes the next call start empty.
        return printer.received.toByteArray().map { it.toInt() and 0xFF }.also { printer.received.reset() }
    }

    private fun sent(vararg values: Int) = values.toList()

    /**
     * A char code equals the byte sent only for single-byte characters, and every string passed to
     * text() here is ASCII.
     */
    private fun text(s: String) = s.map { it.code }

    /**
     * Expected ahead of the image commands in both bitmap tests.
     */
    private val darkness = sent(0x1B, 0x37, 7, 0x1D, 0x28, 0x4B, 2, 0, 0x31, 7, 0x1B, 0x1E, 0x44, 7)

    @Test
    fun bluetoothStateFollowsTheAdapter() {
        // The shadow adapter exists but starts disabled, so isBluetoothEnabled turns true only
        // after setEnabled.
        assertEquals(true, module.call("isBluetoothSupported").value)
        assertEquals(false, module.call("isBluetoothEnabled").value)
        shadowOf(adapter).setEnabled(true)
        assertEquals(true, module.call("isBluetoothEnabled").value)
    }

    @Test
    fun pairedDevicesNeedPermissionAndListOnlyPrinters() {
        // A device of the imaging major class and printer minor class (0x0680) is a printer whatever its name.
        shadowOf(pair("POS-58 Printer", "Headphones", "Kitchen")[2]).setBluetoothClass(BluetoothClass(0x0680))
        // Without BLUETOOTH_CONNECT both listings reject with PERMISSION_DENIED rather than
        // resolving an empty list.
        assertEquals("PERMISSION_DENIED", module.call("getPairedDevices").code)
        assertEquals("PERMISSION_DENIED", module.call("getAllPairedDevices").code)

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // Compared as sets, so order is not asserted: POS-58 Printer has no class set and is still
        // listed, Kitchen is listed through its class, and Headphones is dropped.
        assertEquals(
            setOf(
                mapOf("name" to "POS-58 Printer", "address" to "00:11:22:33:44:00"),
                mapOf("name" to "Kitchen", "address" to "00:11:22:33:44:02")
            ),
            (module.call("getPairedDevices").value as List<*>).toSet()
        )
        // getAllPairedDevices applies no printer filter, so all three bonded names come back.
        assertEquals(
            setOf("POS-58 Printer", "Headphones", "Kitchen"),
            (module.call("getAllPairedDevices").value as List<*>).map { (it as Map<*, *>)["name"] }.toSet()
        )
    }

    @Test
    fun connectFailsWhileBluetoothIsOffOrTheAddressIsBad() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // With the permission granted but the adapter off, even a well-formed address gives
        // BLUETOOTH_DISABLED.
        assertEquals("BLUETOOTH_DISABLED", module.call("connectToDevice", "00:11:22:33:44:00").code)
        shadowOf(adapter).setEnabled(true)
        // A malformed address rejects with the coded CONNECTION_FAILED rather than ERR_UNEXPECTED,
        // and the status stays DISCONNECTED afterwards.
        assertEquals("CONNECTION_FAILED", module.call("connectToDevice", "not an address").code)
        assertEquals("DISCONNECTED", module.call("getPrinterStatus").value)
    }

    @Test
    fun connectThenClose() {
        connect()
        assertEquals("CONNECTED", module.call("getPrinterStatus").value)
        assertEquals(true, module.call("isPrinterReady").value)
        // closeConnection resolves true, and both readiness and status go back to their
        // unconnected values.
        assertEquals(true, module.call("closeConnection").value)
        assertEquals(false, module.call("isPrinterReady").value)
        assertEquals("DISCONNECTED", module.call("getPrinterStatus").value)
    }

    @Test
    fun printerWidthComesFromTheName() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        pair("Printer 58", "Printer 80")
        // The width in dots follows the device name: the name with 58 gives 384 and the one with
        // 80 gives 576.
        assertEquals(384, module.call("getPrinterWidth", "00:11:22:33:44:00").value)
        assertEquals(576, module.call("getPrinterWidth", "00:11:22:33:44:01").value)
    }

    @Test
    fun everyPrintFunctionRefusesBeforeConnecting() {
        // The function name is the assertion message, so a failure names the function that did not
        // reject with NOT_CONNECTED.
        listOf(
            "initPrinter" to listOf(), "printText" to listOf("a"), "printTextWithFont" to listOf("a", 1, true, true),
            "setAlignment" to listOf(1), "setLineSpacing" to listOf(30), "feedPaper" to listOf(1),
            "printBarcode" to listOf("1", 8, 80, 2, 2), "printQRCode" to listOf("a", 4, 1),
            "printTableWithAlignments" to listOf(listOf("a"), listOf(1), listOf(0), listOf(listOf("b"))),
            "printReceipt" to listOf("h", listOf<Any>(), "f"), "sendRawData" to listOf("AA=="), "cutPaper" to listOf(),
            "openCashBox" to listOf(), "enableBlackMark" to listOf(true), "startTransaction" to listOf(),
            "commitTransaction" to listOf()
        ).forEach { (function, args) ->
            assertEquals(function, "NOT_CONNECTED", module.call(function, *args.toTypedArray()).code)
        }
    }

    @Test
    fun textAndFonts() {
        connect()
        // initPrinter sends only 0x1B 0x40, and printText repeats those two bytes before the text
        // and ends it with 0x0A.
        assertEquals(sent(0x1B, 0x40), print("initPrinter"))
        assertEquals(sent(0x1B, 0x40) + text("Hi") + 0x0A, print("printText", "Hi"))
        // Size 1 gives a size byte of 0. Bold and underline are each switched on before the text
        // and switched off after the line feed, with the size byte reset to 0 last.
        assertEquals(
            sent(0x1B, 0x40, 0x1D, 0x21, 0, 0x1B, 0x45, 1, 0x1B, 0x2D, 1) + text("Hi") +
                sent(0x0A, 0x1B, 0x45, 0, 0x1B, 0x2D, 0, 0x1D, 0x21, 0),
            print("printTextWithFont", "Hi", 1, true, true)
        )
        // The size byte of GS ! for each size branch; no bold or underline commands when both are off.
        mapOf(3 to 0x11, 5 to 0x22, 9 to 0).forEach { (size, n) ->
            assertEquals(sent(0x1B, 0x40, 0x1D, 0x21, n) + text("Hi") + sent(0x0A, 0x1D, 0x21, 0),
                print("printTextWithFont", "Hi", size, false, false))
        }
    }

    @Test
    fun layout() {
        connect()
        // Alignment 7 is out of range and is sent as 0, the same as 0 itself.
        assertEquals(sent(0x1B, 0x61, 0, 0x1B, 0x61, 1, 0x1B, 0x61, 2, 0x1B, 0x61, 0),
            listOf(0, 1, 2, 7).flatMap { print("setAlignment", it) })
        // Spacing is clamped to one byte: 300 is sent as 255 and -5 as 0.
        assertEquals(sent(0x1B, 0x33, 255, 0x1B, 0x33, 0), print("setLineSpacing", 300) + print("setLineSpacing", -5))
        // One 0x0A is sent per line, and -1 sends nothing, so the two calls give three bytes in
        // all.
        assertEquals(sent(0x0A, 0x0A, 0x0A), print("feedPaper", 3) + print("feedPaper", -1))
    }

    @Test
    fun barcodeSendsGsKWithTypeAndLength() {
        connect()
        // The arguments 80, 2 and 2 each end a three-byte command. In GS k, type 8 becomes 73,
        // followed by 3, the byte length of "123".
        assertEquals(
            sent(0x1D, 0x68, 80, 0x1D, 0x77, 2, 0x1D, 0x48, 2, 0x1D, 0x6B, 73, 3) + text("123") + 0x0A,
            print("printBarcode", "123", 8, 80, 2, 2)
        )
    }

    @Test
    fun qrCodeSetsSizeAndLevelStoresAndPrints() {
        connect()
        // Size 4 ends the first command and level 1 becomes 0x31 in the second. The store
        // command's length bytes 5, 0 are the content length 2 plus 3, low byte first, and the
        // print command comes after the data.
        assertEquals(
            sent(
                0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, 4,
                0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 0x31,
                0x1D, 0x28, 0x6B, 5, 0, 0x31, 0x50, 0x30
            ) + text("AB") + sent(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30, 0x0A),
            print("printQRCode", "AB", 4, 1)
        )
        // The store command counts the content's UTF-8 bytes: "é" is two.
        assertEquals(sent(0x1D, 0x28, 0x6B, 5, 0, 0x31, 0x50, 0x30, 0xC3, 0xA9), print("printQRCode", "é", 4, 1).subList(16, 26))
    }

    @Test
    fun tablePadsAndCutsCellsToTheWidths() {
        connect()
        // Widths 3 and 5 cut "Item" to "Ite" and pad "Qty" and "2" with spaces on the right to
        // five characters. Each cell is preceded by its column's alignment command, and each row
        // ends with 0x0A.
        assertEquals(
            sent(0x1B, 0x40, 0x1B, 0x61, 0) + text("Ite") + sent(0x1B, 0x61, 2) + text("Qty  ") + 0x0A +
                sent(0x1B, 0x61, 0) + text("Tea") + sent(0x1B, 0x61, 2) + text("2    ") + 0x0A,
            print("printTableWithAlignments", listOf("Item", "Qty"), listOf(3, 5), listOf(0, 2), listOf(listOf("Tea", "2")))
        )
    }

    @Test
    fun receiptPrintsItemsAndRejectsAnItemThatIsNotAMap() {
        connect()
        // The item line is the name, 17 spaces and the price, 24 characters here, and the receipt
        // ends with the same bytes that cutPaper sends.
        assertEquals(
            sent(0x1B, 0x40, 0x1B, 0x61, 1, 0x1B, 0x45, 1, 0x1D, 0x21, 0x11) + text("Shop") +
                sent(0x0A, 0x1B, 0x45, 0, 0x1D, 0x21, 0, 0x0A, 0x1B, 0x61, 0) + text("Tea" + " ".repeat(17) + "2.50") +
                sent(0x0A, 0x0A, 0x1B, 0x61, 2, 0x1B, 0x45, 1) + text("Bye") + sent(0x0A, 0x1B, 0x45, 0, 0x1D, 0x56, 0),
            print("printReceipt", "Shop", listOf(mapOf("name" to "Tea", "price" to "2.50")), "Bye")
        )
        // An item that is not a map makes the body throw, and the host turns an uncoded exception
        // into ERR_UNEXPECTED.
        assertEquals("ERR_UNEXPECTED", module.call("printReceipt", "Shop", listOf("Tea"), "Bye").code)
    }

    @Test
    fun rawDataPaperDrawerAndTransactions() {
        connect()
        // The Base64 text is decoded and its bytes are written unchanged.
        assertEquals(sent(0x1B, 0x40, 0x0A), print("sendRawData", Base64.getEncoder().encodeToString(byteArrayOf(0x1B, 0x40, 0x0A))))
        assertEquals(sent(0x1D, 0x56, 0), print("cutPaper"))
        assertEquals(sent(0x1B, 0x70, 0, 0x64, 0x64), print("openCashBox"))
        // true and false become the last byte, 1 and 0.
        assertEquals(sent(0x1D, 0x06, 1, 0x1D, 0x06, 0), print("enableBlackMark", true) + print("enableBlackMark", false))
        // A transaction is opened with the initPrinter bytes and committed with the cutPaper
        // bytes.
        assertEquals(sent(0x1B, 0x40, 0x1D, 0x56, 0), print("startTransaction") + print("commitTransaction"))
    }

    @Test
    fun rasterBitmapSendsGsV0AndRows() {
        connect()
        // The rows are 9 pixels wide, so each row takes 2 bytes and the header gives width 2, 0
        // and height 2, 0, low byte first. Row 0 has pixel 0 black, which gives 0x80, 0x00. Row 1
        // has pixels 1 and 8 black, which gives 0x40 in its first byte and 0x80 in its second,
        // since the leftmost pixel of each byte is its top bit.
        assertEquals(
            darkness + sent(0x1D, 0x76, 0x30, 0, 2, 0, 2, 0, 0x80, 0, 0x40, 0x80, 0x0A),
            print("printBitmap", png(IntArray(9) { if (it == 0) black else white }, IntArray(9) { if (it == 8 || it == 1) black else white }))
        )
    }

    @Test
    fun escStarBandCarriesTheImageWidth() {
        connect()
        // The 2x2 image goes out as one band between the setLineSpacing bytes for 24 and 30: ESC *
        // with 33, width 2, 0, then three bytes per column whose top bit is the column's top
        // pixel. Column 0 has its row-0 pixel black (0x80), and column 1 has its row-1 pixel black
        // (0x40).
        assertEquals(
            darkness + sent(0x1B, 0x33, 24, 0x1B, 0x2A, 33, 2, 0, 0x80, 0, 0, 0x40, 0, 0, 0x0A, 0x1B, 0x33, 30, 0x0A),
            print("printBitmapWithESCStar", png(intArrayOf(black, white), intArrayOf(white, black)))
        )
    }

    @Test
    fun debugModePrintsTheBrightnessHistogram() {
        connect()
        // System.out is swapped for a buffer while printing and restored in finally, so a failing
        // call cannot leave the console redirected.
        val out = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(out, true))
        try {
            module.call("setDebugMode", true)
            print("printBitmap", png(intArrayOf(black, white, white)))
        } finally {
            System.setOut(console)
        }
        val lines = out.toString().lines()
        // A black pixel has brightness 0 and a white one 255; the whole list of lines is the
        // failure message.
        assertTrue(lines.toString(), "Bitmap brightness range (GS v 0): min=0, max=255" in lines)
        // With one black and two white pixels, the 0-9 bucket counts 1 and the 250-255 bucket
        // counts 2.
        assertTrue("  0-9: 1 pixels" in lines && "  250-255: 2 pixels" in lines)
    }

    @Test
    fun sunmiDeviceIsToldByManufacturer() {
        ShadowBuild.setManufacturer("Google")
        assertEquals(false, module.call("isSunmiDevice").value)
        // The upper-case SUNMI still gives true, so the manufacturer match ignores case.
        ShadowBuild.setManufacturer("SUNMI")
        assertEquals(true, module.call("isSunmiDevice").value)
    }
}
