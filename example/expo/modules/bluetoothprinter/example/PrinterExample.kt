package expo.modules.bluetoothprinter.example

import android.Manifest
import android.bluetooth.BluetoothManager
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PipedOutputStream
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
 * calls their functions by name with JavaScript values, as an Expo app would. Run it with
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

        // One paired Bluetooth printer; what the module writes to its socket lands in `received`.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val printer = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(printer).setName("POS-58 Printer")
        shadowOf(adapter).setBondedDevices(setOf(printer))
        val received = ByteArrayOutputStream()
        val printerEnd = object : PipedOutputStream() {
            override fun write(b: Int) = received.write(b)

            override fun write(b: ByteArray, off: Int, len: Int) = received.write(b, off, len)
        }
        val socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        shadowOf(socket).setOutputStream(printerEnd)

        call("ExpoBluetoothPrinter", "getPairedDevices")
        call("ExpoBluetoothPrinter", "connectToDevice", "00:11:22:33:44:55")
        call("ExpoBluetoothPrinter", "printText", "Hello")
        call("ExpoBluetoothPrinter", "printReceipt", "Shop", listOf(mapOf("name" to "Tea", "price" to "2.50")), "Thanks")
        println("printer received: " + received.toByteArray().joinToString(" ") { "%02X".format(it) })

        val image = Bitmap.createBitmap(8, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        val png = ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        call("ExpoSunmiPrinter", "initPrinter")
        call("ExpoSunmiPrinter", "printBitmap", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), 1.0)
    }
}
