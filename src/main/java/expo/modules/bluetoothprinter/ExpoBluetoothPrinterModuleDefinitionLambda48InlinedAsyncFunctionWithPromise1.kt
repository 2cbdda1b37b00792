/*
 * Returns the reflected KType for Boolean whenever this stateless object is invoked.
 */
package expo.modules.bluetoothprinter

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ExpoBluetoothPrinterModuleDefinitionLambda48InlinedAsyncFunctionWithPromise1 : () -> KType  {
    override fun invoke() = typeOf<Boolean>()
}
