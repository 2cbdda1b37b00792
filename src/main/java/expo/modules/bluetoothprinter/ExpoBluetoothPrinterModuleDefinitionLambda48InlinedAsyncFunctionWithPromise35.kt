/*
 * Singleton Function0 returning the KType for Array<Array<String>>, so both nesting levels stay in
 * the result.
 */
package expo.modules.bluetoothprinter

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ExpoBluetoothPrinterModuleDefinitionLambda48InlinedAsyncFunctionWithPromise35 : Function0<KType> {
  override fun invoke() = typeOf<Array<Array<String>>>()

}
