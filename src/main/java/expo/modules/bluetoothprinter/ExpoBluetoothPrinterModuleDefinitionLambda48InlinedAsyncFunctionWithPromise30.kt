/*
 * Singleton Function0 whose invoke returns the reflected KType for Int, non-nullable since no
 * question mark.
 */
package expo.modules.bluetoothprinter

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ExpoBluetoothPrinterModuleDefinitionLambda48InlinedAsyncFunctionWithPromise30 : Function0<KType> {
  override fun invoke() = typeOf<Int>()

}
