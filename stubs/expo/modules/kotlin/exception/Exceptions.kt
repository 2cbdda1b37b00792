// Stand-in for Expo Modules Core (not buildable here): the errors the modules throw by name.
package expo.modules.kotlin.exception

object Exceptions {
    class ReactContextLost : CodedException("E_REACT_CONTEXT_LOST", "The React context has been lost", null)
}
