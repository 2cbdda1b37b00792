// Stand-in for Expo Modules Core (not buildable here): the base class of a native module. The host
// creates the module, gives it its AppContext and reads its definition.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData
}
