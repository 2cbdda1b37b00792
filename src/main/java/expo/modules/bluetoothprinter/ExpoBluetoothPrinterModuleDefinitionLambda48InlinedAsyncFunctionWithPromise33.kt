/*
 * Singleton Function0 returning the KType for Array<Int>, keeping Int as its recorded type
 * argument.
 */
package expo.modules.bluetoothprinter

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ExpoBluetoothPrinterModuleDefinitionLambda48InlinedAsyncFunctionWithPromise33 : Function0<KType> {
  override fun invoke() = typeOf<Array<Int>>()

}
