// Stand-in for the Sunmi printer library (not served): the calls the device's printer service takes.
// The callbacks are left out (callers pass null), so they are typed Any?.
package com.sunmi.peripheral.printer

import android.graphics.Bitmap

interface SunmiPrinterService {
    fun printerInit(callback: Any?)

    fun setAlignment(alignment: Int, callback: Any?)

    fun printBitmap(bitmap: Bitmap, callback: Any?)

    fun printBitmapCustom(bitmap: Bitmap, type: Int, callback: Any?)

    fun lineWrap(lines: Int, callback: Any?)
}
