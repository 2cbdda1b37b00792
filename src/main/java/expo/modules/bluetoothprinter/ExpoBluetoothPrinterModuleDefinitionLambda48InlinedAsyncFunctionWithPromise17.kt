/*
 * Returns the reflected KType for Int whenever this no-argument object is invoked.
 */
package expo.modules.bluetoothprinter

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ExpoBluetoothPrinterModuleDefinitionLambda48InlinedAsyncFunctionWithPromise17 : () -> KType  {
    override fun invoke() = typeOf<Int>()
}
