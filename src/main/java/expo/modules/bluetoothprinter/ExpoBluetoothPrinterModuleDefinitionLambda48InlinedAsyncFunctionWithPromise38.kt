/*
 * Singleton Function0 returning the KType for Array<Any>, recording a non-nullable Any element
 * type.
 */
package expo.modules.bluetoothprinter

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ExpoBluetoothPrinterModuleDefinitionLambda48InlinedAsyncFunctionWithPromise38 : Function0<KType> {
  override fun invoke() = typeOf<Array<Any>>()

}
