package expo.modules.bluetoothprinter

import android.Manifest
import android.bluetooth.BluetoothManager
import android.graphics.Color
import java.util.UUID
import org.junit.Assert.assertEquals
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
    private val module by lazy { ExpoBluetoothPrinterModule().attached() }

    private val printer = PrinterEnd()

    private fun pair(vararg names: String) {
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(names.mapIndexed { i, name ->
            adapter.getRemoteDevice("00:11:22:33:44:0$i").also { shadowOf(it).setName(name) }
        }.toSet())
    }

    /** Pairs and connects a printer, then forgets what connecting sent. */
    private fun connect() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        pair("POS-58 Printer")
        shadowOf(adapter.getRemoteDevice("00:11:22:33:44:00").createRfcommSocketToServiceRecord(UUID.randomUUID()))
            .setOutputStream(printer)
        assertEquals(true, module.call("connectToDevice", "00:11:22:33:44:00").value)
        printer.received.reset()
    }

    private fun printed(): List<Int> = printer.received.toByteArray().map { it.toInt() and 0xFF }.also { printer.received.reset() }

    private fun sent(vararg values: Int) = values.toList()

    @Test
    fun pairedDevicesNeedPermissionAndListOnlyPrinters() {
        pair("POS-58 Printer", "Headphones")
        assertEquals("PERMISSION_DENIED", module.call("getPairedDevices").code)
        assertEquals("PERMISSION_DENIED", module.call("getAllPairedDevices").code)

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals(
            listOf(mapOf("name" to "POS-58 Printer", "address" to "00:11:22:33:44:00")),
            module.call("getPairedDevices").value
        )
        assertEquals(
            setOf("POS-58 Printer", "Headphones"),
            (module.call("getAllPairedDevices").value as List<*>).map { (it as Map<*, *>)["name"] }.toSet()
        )
    }

    @Test
    fun printerIsDisconnectedBeforeConnecting() {
        assertEquals("DISCONNECTED", module.call("getPrinterStatus").value)
    }

    @Test
    fun sunmiDeviceIsToldByManufacturer() {
        ShadowBuild.setManufacturer("Google")
        assertEquals(false, module.call("isSunmiDevice").value)
        ShadowBuild.setManufacturer("SUNMI")
        assertEquals(true, module.call("isSunmiDevice").value)
    }

    @Test
    fun connectedPrinterReportsConnected() {
        connect()
        assertEquals("CONNECTED", module.call("getPrinterStatus").value)
    }

    @Test
    fun printerWidthComesFromTheName() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        pair("Printer 58", "Printer 80")
        assertEquals(384, module.call("getPrinterWidth", "00:11:22:33:44:00").value)
        assertEquals(576, module.call("getPrinterWidth", "00:11:22:33:44:01").value)
    }

    @Test
    fun barcodeSendsGsKWithTypeAndLength() {
        connect()
        assertEquals(true, module.call("printBarcode", "123", 8, 80, 2, 2).value)
        assertEquals(
            sent(0x1D, 0x68, 80, 0x1D, 0x77, 2, 0x1D, 0x48, 2, 0x1D, 0x6B, 73, 3, '1'.code, '2'.code, '3'.code, 0x0A),
            printed()
        )
    }

    @Test
    fun qrCodeSetsSizeAndLevelStoresAndPrints() {
        connect()
        assertEquals(true, module.call("printQRCode", "AB", 4, 1).value)
        assertEquals(
            sent(
                0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, 4,
                0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 0x31,
                0x1D, 0x28, 0x6B, 5, 0, 0x31, 0x50, 0x30, 'A'.code, 'B'.code,
                0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30,
                0x0A
            ),
            printed()
        )
    }

    @Test
    fun escStarBandCarriesTheImageWidth() {
        connect()
        val black = Color.BLACK
        assertEquals(true, module.call("printBitmapWithESCStar", png(intArrayOf(black, Color.WHITE), intArrayOf(Color.WHITE, black))).value)
        assertEquals(
            sent(
                0x1B, 0x37, 7, 0x1D, 0x28, 0x4B, 2, 0, 0x31, 7, 0x1B, 0x1E, 0x44, 7, 0x1B, 0x33, 24,
                0x1B, 0x2A, 33, 2, 0, 0x80, 0, 0, 0x40, 0, 0, 0x0A,
                0x1B, 0x33, 30, 0x0A
            ),
            printed()
        )
    }
}
