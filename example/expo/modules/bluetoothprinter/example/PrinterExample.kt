package expo.modules.bluetoothprinter.example

import android.Manifest
import android.bluetooth.BluetoothManager
import android.graphics.Color
import expo.modules.bluetoothprinter.PrinterEnd
import expo.modules.bluetoothprinter.png
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import java.io.File
import java.util.UUID
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Does the host's part under Robolectric: loads the modules that expo-module.config.json names and
 * calls their functions by name with JavaScript values, as an Expo app would. The printer's end of
 * the socket and the image come from the tests' TestHost.kt. Run it with
 * `mvn -q test -Dtest=PrinterExample`.
 */
@RunWith(RobolectricTestRunner::class)
class PrinterExample {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        val config = JSONObject(File("expo-module.config.json").readText())
        val classes = config.getJSONObject("android").getJSONArray("modules")
        val modules = (0 until classes.length()).associate { i ->
            val module = Class.forName(classes.getString(i)).getDeclaredConstructor().newInstance() as Module
            module.appContext = AppContext(app)
            module.definition().let { it.name to it }
        }
        fun call(module: String, function: String, vararg args: Any?) =
            modules.getValue(module).call(function, args.toList(), object : Promise {
                override fun resolve(value: Any?) = println("$module.$function -> $value")

                override fun reject(code: String, message: String?, cause: Throwable?) =
                    println("$module.$function rejected: $code $message")
            })

        // One paired Bluetooth printer; what the module writes to its socket lands in `printerEnd`.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val printer = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(printer).setName("POS-58 Printer")
        shadowOf(adapter).setBondedDevices(setOf(printer))
        val printerEnd = PrinterEnd()
        val socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        shadowOf(socket).setOutputStream(printerEnd)

        call("ExpoBluetoothPrinter", "getPairedDevices")
        call("ExpoBluetoothPrinter", "connectToDevice", "00:11:22:33:44:55")
        call("ExpoBluetoothPrinter", "printText", "Hello")
        call("ExpoBluetoothPrinter", "printReceipt", "Shop", listOf(mapOf("name" to "Tea", "price" to "2.50")), "Thanks")
        println("printer received: " + printerEnd.received.toByteArray().joinToString(" ") { "%02X".format(it) })

        call("ExpoSunmiPrinter", "initPrinter")
        call("ExpoSunmiPrinter", "printBitmap", png(IntArray(8) { Color.BLACK }, IntArray(8) { Color.BLACK }), 1.0)
    }
}
