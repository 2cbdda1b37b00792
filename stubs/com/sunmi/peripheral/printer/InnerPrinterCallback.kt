// Stand-in for the Sunmi printer library (not served): told when the printer service is bound or lost.
package com.sunmi.peripheral.printer

abstract class InnerPrinterCallback {
    abstract fun onConnected(service: SunmiPrinterService)

    abstract fun onDisconnected()
}
