/*
 * Singleton Function0 returning the KType for Array<Int>, with the element type kept through
 * typeOf.
 */
package expo.modules.bluetoothprinter

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ExpoBluetoothPrinterModuleDefinitionLambda48InlinedAsyncFunctionWithPromise34 : Function0<KType> {
  override fun invoke() = typeOf<Array<Int>>()

}
