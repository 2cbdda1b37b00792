// Stand-in for Expo Modules Core (not buildable here): an error that carries the code JavaScript
// sees on the rejected Promise.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
