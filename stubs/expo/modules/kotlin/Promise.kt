// Stand-in for Expo Modules Core (not buildable here): the Promise through which a module settles
// a JavaScript call. The host that calls a function hands one in.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?, cause: Throwable?)

    fun reject(exception: CodedException) = reject(exception.code, exception.message, exception.cause)
}
