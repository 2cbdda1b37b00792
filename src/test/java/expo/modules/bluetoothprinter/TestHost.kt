package expo.modules.bluetoothprinter

import android.graphics.Bitmap
import android.util.Base64
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import java.io.ByteArrayOutputStream
import java.io.PipedOutputStream
import org.robolectric.RuntimeEnvironment

/** Records how the Promise of one call was settled. */
class Settled : Promise {
    var value: Any? = null
    var code: String? = null

    override fun resolve(value: Any?) {
        this.value = value
    }

    override fun reject(code: String, message: String?, cause: Throwable?) {
        this.code = code
    }
}

/** Gives the module the app's context, as the host does when it loads the module. */
fun <T : Module> T.attached(): T = apply { appContext = AppContext(RuntimeEnvironment.getApplication()) }

/** Calls a function by name, as JavaScript does. */
fun Module.call(function: String, vararg args: Any?): Settled =
    Settled().also { definition().call(function, args.toList(), it) }

/** The printer's end of Robolectric's Bluetooth socket: keeps every byte written to it. */
class PrinterEnd : PipedOutputStream() {
    val received = ByteArrayOutputStream()

    override fun write(b: Int) = received.write(b)

    override fun write(b: ByteArray, off: Int, len: Int) = received.write(b, off, len)
}

/** A bitmap of the given pixels (rows of ARGB colours) as the Base64 PNG that JavaScript sends. */
fun png(vararg rows: IntArray): String {
    val image = Bitmap.createBitmap(rows[0].size, rows.size, Bitmap.Config.ARGB_8888)
    rows.forEachIndexed { y, row -> row.forEachIndexed { x, colour -> image.setPixel(x, y, colour) } }
    val out = ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}
