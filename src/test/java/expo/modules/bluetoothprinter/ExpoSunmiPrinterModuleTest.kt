package expo.modules.bluetoothprinter

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import expo.modules.kotlin.modules.Module
import java.io.ByteArrayOutputStream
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

    private fun png(width: Int, height: Int): String {
        val image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        val out = ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    @Test
    fun configNamesBothModules() {
        val classes = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
        assertEquals(
            listOf("ExpoBluetoothPrinter", "ExpoSunmiPrinter"),
            (0 until classes.length()).map { (Class.forName(classes.getString(it)).getDeclaredConstructor().newInstance() as Module).definition().name }
        )
    }

    @Test
    fun printBitmapNeedsInitPrinterThenReachesTheService() {
        assertEquals("NOT_CONNECTED", module.call("printBitmap", png(8, 2), 0).code)
        assertEquals("Printer initialized successfully", module.call("initPrinter").value)
        assertEquals(true, module.call("printBitmap", png(8, 2), 0).value)
        assertEquals(
            listOf("printerInit", "printBitmap 8x2", "lineWrap 2"),
            ShadowLog.getLogsForTag("SunmiPrinter").map { it.msg }
        )
    }
}
