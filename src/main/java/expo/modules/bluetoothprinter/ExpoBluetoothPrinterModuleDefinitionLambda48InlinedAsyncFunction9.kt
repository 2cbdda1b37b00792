/*
 * Takes a Promise from the argument array and resolves it with whether the device manufacturer
 * matches the literal checked below.
 */
package expo.modules.bluetoothprinter

import android.os.Build
import expo.modules.kotlin.Promise

class ExpoBluetoothPrinterModuleDefinitionLambda48InlinedAsyncFunction9 :  (Array<out Any?>) -> Unit  {
    override fun invoke(_args: Array<out Any?>)  {
      // The Promise must be at index 0; an empty array or another type there throws before
      // anything resolves.
      val promise = _args[0] as Promise
      // lowercase() uses the root locale, so the match ignores case whatever the device language
      // is.
      promise.resolve(Build.MANUFACTURER.lowercase().contains("sunmi"))
    }
}
