// Stand-in for the Sunmi printer library (not served): the error that binding the printer raises.
package com.sunmi.peripheral.printer

class InnerPrinterException(message: String) : Exception(message)
