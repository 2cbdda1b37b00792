// Stand-in for the printer service of a Sunmi device (a device, not rebuilt here): it prints nothing
// and logs (android.util.Log, tag SunmiPrinter) what it is asked to print.
package com.sunmi.peripheral.printer

import android.graphics.Bitmap
import android.util.Log

class DevicePrinterService : SunmiPrinterService {
    override fun printerInit(callback: Any?) {
        Log.i(TAG, "printerInit")
    }

    override fun setAlignment(alignment: Int, callback: Any?) {
        Log.i(TAG, "setAlignment $alignment")
    }

    override fun printBitmap(bitmap: Bitmap, callback: Any?) {
        Log.i(TAG, "printBitmap ${bitmap.width}x${bitmap.height}")
    }

    override fun printBitmapCustom(bitmap: Bitmap, type: Int, callback: Any?) {
        Log.i(TAG, "printBitmapCustom ${bitmap.width}x${bitmap.height} type $type")
    }

    override fun lineWrap(lines: Int, callback: Any?) {
        Log.i(TAG, "lineWrap $lines")
    }

    private companion object {
        const val TAG = "SunmiPrinter"
    }
}
