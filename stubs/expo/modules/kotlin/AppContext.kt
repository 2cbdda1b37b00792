// Stand-in for Expo Modules Core (not buildable here): what the host gives each module, the
// Android context of the running app.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
