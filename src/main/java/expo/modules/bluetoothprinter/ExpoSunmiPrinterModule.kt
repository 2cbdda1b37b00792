/*
 * Exposes a Sunmi built-in printer to JavaScript as an Expo module named ExpoSunmiPrinter, with
 * one call that binds the printer service and two calls that print a base64-encoded image.
 * initPrinter must run first: its bind callback stores the SunmiPrinterService in printerService,
 * which both print functions read and which is cleared again when the service disconnects. Each
 * print call checks that field, decodes the image, sets the alignment, prints and then feeds
 * paper, turning any exception into a coded promise rejection. Printer commands are given null
 * callbacks, so no promise waits on a printer result callback.
 */
package expo.modules.bluetoothprinter

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log

import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterException
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.SunmiPrinterService

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ExpoSunmiPrinterModule : Module() {
    /**
     * Shared between the bind callback, which sets or clears it, and the print functions; null
     * means the service is not bound yet or has disconnected.
     */
    private var printerService: SunmiPrinterService? = null
    private val TAG = "ExpoSunmiPrinterModule"

    /**
     * Evaluated on each access, so a lost React context throws ReactContextLost where the context
     * is used, not when the module is created.
     */
    private val context: Context
        get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

    override fun definition() = ModuleDefinition {
        Name("ExpoSunmiPrinter")

        AsyncFunction("initPrinter") { promise: Promise ->
            try {
                // bindService returns before the service is bound, so the promise is settled later
                // in onConnected or onDisconnected, by whichever comes first: both run again on
                // later reconnects and losses. Only an InnerPrinterException thrown by the bind
                // call itself reaches the catch below.
                InnerPrinterManager.getInstance().bindService(context, object : InnerPrinterCallback() {
                    // A promise can be settled only once, but onConnected and onDisconnected may
                    // each run several times while the binding lasts.
                    private var settled = false

                    // Runs block only on the first call and ignores later ones, so a reconnect
                    // after the first result neither resolves nor rejects the promise again.
                    private fun settle(block: () -> Unit) {
                        if (!settled) block()
                        settled = true
                    }

                    override fun onConnected(service: SunmiPrinterService) {
                        printerService = service
                        Log.i(TAG, "Printer connected")

                        try {
                            // Resets the printer before use; if this or hasPrinter throws, the
                            // promise is rejected with INIT_ERROR, but printerService keeps the
                            // connected service.
                            printerService?.printerInit(null)
                            // Binding can succeed on a device that has no printer, so this case
                            // still resolves, only with a different message.
                            val isPrinterAvailable = InnerPrinterManager.getInstance().hasPrinter(service)
                            val message = if (isPrinterAvailable) {
                                "Printer initialized successfully"
                            } else {
                                "No printer detected"
                            }
                            settle { promise.resolve(message) }
                        } catch (e: Exception) {
                            settle {
                                promise.reject(
                                    CodedException(
                                        "INIT_ERROR",
                                        "Failed to initialize printer: ${e.message}",
                                        e
                                    )
                                )
                            }
                        }
                    }

                    override fun onDisconnected() {
                        // Cleared so that later print calls stop at the NOT_CONNECTED check
                        // instead of calling a service that is gone.
                        printerService = null
                        Log.i(TAG, "Printer disconnected")
                        settle {
                            promise.reject(
                                CodedException(
                                    "PRINTER_DISCONNECTED",
                                    "Printer disconnected",
                                    null
                                )
                            )
                        }
                    }
                })
            } catch (e: InnerPrinterException) {
                Log.e(TAG, "Printer initialization error: ${e.message}")
                promise.reject(
                    CodedException(
                        "PRINTER_ERROR",
                        "Failed to initialize printer: ${e.message}",
                        e
                    )
                )
            }
        }

        AsyncFunction("printBitmap") { base64Bitmap: String, alignment: Int, promise: Promise ->
            try {
                // Checked before decoding, so a missing connection gets its own error code rather
                // than BITMAP_FAILED.
                if (printerService == null) {
                    promise.reject(
                        CodedException(
                            "NOT_CONNECTED",
                            "Printer not connected",
                            null
                        )
                    )
                    return@AsyncFunction
                }

                // Base64.decode throws IllegalArgumentException on malformed input, and
                // decodeByteArray returns null for bytes that are not a decodable image; both
                // cases reach the catch below as BITMAP_FAILED.
                val decodedBytes = Base64.decode(base64Bitmap, Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
                    ?: throw IllegalArgumentException("Invalid bitmap data")

                // Sent before the image so that the alignment applies to it; the value is passed
                // through without any range check.
                printerService?.setAlignment(alignment, null)
                printerService?.printBitmap(bitmap, null)

                // Feeds two lines after the image.
                printerService?.lineWrap(2, null)
                promise.resolve(true)
            } catch (e: Exception) {
                promise.reject(
                    CodedException(
                        "BITMAP_FAILED",
                        "Failed to print bitmap: ${e.message}",
                        e
                    )
                )
            }
        }

        // Same connection check, decoding, alignment, line feed and error codes as printBitmap;
        // only the print call differs.
        AsyncFunction("printBitmapCustom") { base64Bitmap: String, alignment: Int, orientation: Int, promise: Promise ->
            try {
                if (printerService == null) {
                    promise.reject(
                        CodedException(
                            "NOT_CONNECTED",
                            "Printer not connected",
                            null
                        )
                    )
                    return@AsyncFunction
                }

                val decodedBytes = Base64.decode(base64Bitmap, Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
                    ?: throw IllegalArgumentException("Invalid bitmap data")

                printerService?.setAlignment(alignment, null)
                printerService?.printBitmapCustom(bitmap, 1, null)
                printerService?.lineWrap(2, null)
                promise.resolve(true)
            } catch (e: Exception) {
                promise.reject(
                    CodedException(
                        "BITMAP_FAILED",
                        "Failed to print bitmap: ${e.message}",
                        e
                    )
                )
            }
        }

    }
}
