/*
 * Returns the reflected KType for Promise each time this no-argument function object is invoked.
 */
package expo.modules.bluetoothprinter

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ExpoBluetoothPrinterModuleDefinitionLambda48InlinedAsyncFunction11 : () -> KType  {
    override fun invoke() = typeOf<Promise>()
}
