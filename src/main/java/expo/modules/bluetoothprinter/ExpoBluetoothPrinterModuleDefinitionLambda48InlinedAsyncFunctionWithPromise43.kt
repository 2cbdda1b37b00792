/*
 * Singleton Function0 whose invoke returns the reflected KType for Boolean, marked non-nullable by
 * typeOf.
 */
package expo.modules.bluetoothprinter

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ExpoBluetoothPrinterModuleDefinitionLambda48InlinedAsyncFunctionWithPromise43 : Function0<KType> {
  override fun invoke() = typeOf<Boolean>()

}
