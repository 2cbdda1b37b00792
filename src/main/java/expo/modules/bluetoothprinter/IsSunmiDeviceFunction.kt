/*
 * Resolves the given promise with true when the lowercased Build.MANUFACTURER contains the checked
 * literal; the argument array is never read.
 */
package expo.modules.bluetoothprinter

import android.os.Build
import expo.modules.kotlin.Promise

class IsSunmiDeviceFunction :  (Array<out Any?>, Promise) -> Unit  {
    override fun invoke(_args: Array<out Any?>, promise: Promise)  {
        promise.resolve(Build.MANUFACTURER.lowercase().contains("sunmi"))
      }
}
