/*
 * Returns the reflected KType for String whenever this stateless object is invoked.
 */
package expo.modules.bluetoothprinter

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ExpoBluetoothPrinterModuleDefinitionLambda48InlinedAsyncFunctionWithPromise20 : () -> KType  {
    override fun invoke() = typeOf<String>()
}
