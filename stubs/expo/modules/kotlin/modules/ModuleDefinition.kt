// Stand-in for Expo Modules Core (not buildable here): the `ModuleDefinition { }` builder. It keeps
// each AsyncFunction under its name so that the host can call it with a list of JavaScript values
// and a Promise. Numbers become Int where the function declares Int, lists become typed arrays.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

typealias AsyncBody = (List<Any?>, Promise) -> Unit

class ModuleDefinitionData(val name: String, private val functions: Map<String, AsyncBody>) {
    /** Runs the function; an exception that escapes its body rejects the Promise, as the host does. */
    fun call(function: String, args: List<Any?>, promise: Promise) {
        val body = functions[function]
            ?: return promise.reject("ERR_FUNCTION_NOT_FOUND", "No function '$function' in module '$name'", null)
        try {
            // In this stub the body runs on the caller's thread before call returns, so a test
            // sees the settled Promise at once; Expo Modules Core runs AsyncFunction bodies on its
            // own queue.
            body(args, promise)
        } catch (e: CodedException) {
            promise.reject(e)
        } catch (e: Exception) {
            promise.reject("ERR_UNEXPECTED", e.message, e)
        }
    }
}

class ModuleDefinitionBuilder {
    private var name = ""

    @PublishedApi
    internal val functions = mutableMapOf<String, AsyncBody>()

    fun Name(name: String) {
        this.name = name
    }

    fun AsyncFunction(name: String, body: (Promise) -> Unit) {
        functions[name] = { _, promise -> body(promise) }
    }

    inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0, Promise) -> Unit) {
        functions[name] = { a, promise -> body(arg(a, 0), promise) }
    }

    inline fun <reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1, Promise) -> Unit) {
        functions[name] = { a, promise -> body(arg(a, 0), arg(a, 1), promise) }
    }

    inline fun <reified P0, reified P1, reified P2> AsyncFunction(
        name: String,
        crossinline body: (P0, P1, P2, Promise) -> Unit
    ) {
        functions[name] = { a, promise -> body(arg(a, 0), arg(a, 1), arg(a, 2), promise) }
    }

    inline fun <reified P0, reified P1, reified P2, reified P3> AsyncFunction(
        name: String,
        crossinline body: (P0, P1, P2, P3, Promise) -> Unit
    ) {
        functions[name] = { a, promise -> body(arg(a, 0), arg(a, 1), arg(a, 2), arg(a, 3), promise) }
    }

    inline fun <reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunction(
        name: String,
        crossinline body: (P0, P1, P2, P3, P4, Promise) -> Unit
    ) {
        functions[name] = { a, promise -> body(arg(a, 0), arg(a, 1), arg(a, 2), arg(a, 3), arg(a, 4), promise) }
    }

    internal fun build() = ModuleDefinitionData(name, functions.toMap())
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()

@PublishedApi
internal inline fun <reified T> arg(args: List<Any?>, index: Int): T = convert(args[index], T::class.java) as T

@PublishedApi
internal fun convert(value: Any?, type: Class<*>): Any? = when {
    value is Number && (type == Int::class.javaObjectType || type == Int::class.javaPrimitiveType) -> value.toInt()
    value is List<*> && type.isArray -> java.lang.reflect.Array.newInstance(type.componentType, value.size).also {
        value.forEachIndexed { i, item -> java.lang.reflect.Array.set(it, i, convert(item, type.componentType)) }
    }
    else -> value
}
