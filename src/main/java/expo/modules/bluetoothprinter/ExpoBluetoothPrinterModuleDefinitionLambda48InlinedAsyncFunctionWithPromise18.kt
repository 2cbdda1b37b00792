/*
 * Returns the reflected KType for Int on every invocation, holding no state.
 */
package expo.modules.bluetoothprinter

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ExpoBluetoothPrinterModuleDefinitionLambda48InlinedAsyncFunctionWithPromise18 : () -> KType  {
    override fun invoke() = typeOf<Int>()
}
