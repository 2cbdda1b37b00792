package expo.modules.bluetoothprinter

import android.Manifest
import android.bluetooth.BluetoothManager
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class ExpoBluetoothPrinterModuleTest {
    private val app by lazy { RuntimeEnvironment.getApplication() }
    private val adapter by lazy { app.getSystemService(BluetoothManager::class.java)!!.adapter }
    private val module by lazy { ExpoBluetoothPrinterModule().attached() }

    private fun pair(vararg names: String) {
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(names.mapIndexed { i, name ->
            adapter.getRemoteDevice("00:11:22:33:44:0$i").also { shadowOf(it).setName(name) }
        }.toSet())
    }

    @Test
    fun pairedDevicesNeedPermissionAndListOnlyPrinters() {
        pair("POS-58 Printer", "Headphones")
        assertEquals("PERMISSION_DENIED", module.call("getPairedDevices").code)
        assertEquals("PERMISSION_DENIED", module.call("getAllPairedDevices").code)

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals(
            listOf(mapOf("name" to "POS-58 Printer", "address" to "00:11:22:33:44:00")),
            module.call("getPairedDevices").value
        )
        assertEquals(
            setOf("POS-58 Printer", "Headphones"),
            (module.call("getAllPairedDevices").value as List<*>).map { (it as Map<*, *>)["name"] }.toSet()
        )
    }

    @Test
    fun printerIsDisconnectedBeforeConnecting() {
        assertEquals("DISCONNECTED", module.call("getPrinterStatus").value)
    }

    @Test
    fun sunmiDeviceIsToldByManufacturer() {
        ShadowBuild.setManufacturer("Google")
        assertEquals(false, module.call("isSunmiDevice").value)
        ShadowBuild.setManufacturer("SUNMI")
        assertEquals(true, module.call("isSunmiDevice").value)
    }
}
