// Stand-in for the Sunmi printer library (not served): binds the device's printer service. There is
// no Sunmi device here, so binding hands the callback the logging stand-in DevicePrinterService at once.
package com.sunmi.peripheral.printer

import android.content.Context

class InnerPrinterManager private constructor() {
    fun bindService(context: Context, callback: InnerPrinterCallback): Boolean {
        callback.onConnected(DevicePrinterService())
        return true
    }

    fun hasPrinter(service: SunmiPrinterService?): Boolean = service != null

    companion object {
        private val instance = InnerPrinterManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
