/*
 * Singleton Function0 whose invoke builds and returns the reflected non-nullable KType for String.
 */
package expo.modules.bluetoothprinter

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ExpoBluetoothPrinterModuleDefinitionLambda48InlinedAsyncFunctionWithPromise41 : Function0<KType> {
  override fun invoke() = typeOf<String>()

}
