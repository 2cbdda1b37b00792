/*
 * Checks ExpoSunmiPrinterModule against the logging service that the InnerPrinterManager stub
 * binds at once. Printing is refused until initPrinter has bound the service. After that, each
 * service call shows up as a log line under the SunmiPrinter tag. It also checks that
 * expo-module.config.json lists both module classes, in order.
 */
package expo.modules.bluetoothprinter

import android.graphics.Color
import expo.modules.kotlin.modules.Module
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ExpoSunmiPrinterModuleTest {
    private val module by lazy { ExpoSunmiPrinterModule().attached() }

    private val image = png(IntArray(8) { Color.BLACK }, IntArray(8) { Color.WHITE })

    @Test
    fun configNamesBothModules() {
        val classes = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
        // Each class named in the config is instantiated by reflection, and the definitions' names
        // must come out in this order.
        assertEquals(
            listOf("ExpoBluetoothPrinter", "ExpoSunmiPrinter"),
            (0 until classes.length()).map { (Class.forName(classes.getString(it)).getDeclaredConstructor().newInstance() as Module).definition().name }
        )
    }

    @Test
    fun printBitmapNeedsInitPrinterThenReachesTheService() {
        assertEquals("NOT_CONNECTED", module.call("printBitmap", image, 0).code)
        assertEquals("Printer initialized successfully", module.call("initPrinter").value)
        assertEquals(true, module.call("printBitmap", image, 1).value)
        assertEquals(true, module.call("printBitmapCustom", image, 2, 0).value)
        // printBitmap with 1 logs setAlignment 1, the 8x2 image and a two-line wrap.
        // printBitmapCustom with 2 and 0 logs setAlignment 2 and type 1, so the third argument 0
        // reaches the service as 1.
        assertEquals(
            listOf(
                "printerInit", "setAlignment 1", "printBitmap 8x2", "lineWrap 2",
                "setAlignment 2", "printBitmapCustom 8x2 type 1", "lineWrap 2"
            ),
            ShadowLog.getLogsForTag("SunmiPrinter").map { it.msg }
        )
    }

    @Test
    fun bitmapsNeedInitPrinterAndBase64Data() {
        assertEquals("NOT_CONNECTED", module.call("printBitmapCustom", image, 0, 0).code)
        module.call("initPrinter")
        // Robolectric's BitmapFactory turns any bytes into an image, so the data here is broken Base64.
        assertEquals("BITMAP_FAILED", module.call("printBitmap", "A", 0).code)
        assertEquals("BITMAP_FAILED", module.call("printBitmapCustom", "A", 0, 0).code)
    }
}
