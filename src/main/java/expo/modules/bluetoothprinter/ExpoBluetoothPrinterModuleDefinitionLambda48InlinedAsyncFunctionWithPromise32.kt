/*
 * Singleton Function0 returning the KType for Array<String>, keeping String as its type argument.
 */
package expo.modules.bluetoothprinter

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ExpoBluetoothPrinterModuleDefinitionLambda48InlinedAsyncFunctionWithPromise32 : Function0<KType> {
  override fun invoke() = typeOf<Array<String>>()

}
