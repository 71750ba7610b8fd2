/*
 * Runs one plug-in method end to end under Robolectric with shadowed printers. The plug-in is
 * loaded on the test application, and the method named by the method system property is found by
 * reflection and called with options read from a JSON file. The call's outcome and the bytes each
 * printer captured are then printed as hex, and the plug-in is destroyed.
 */
package drararia.merchantpos

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import java.io.File
import java.util.HexFormat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Does the host's part, as Capacitor's bridge does, with Robolectric as Android: one paired
 * Bluetooth printer and one attached USB printer. Runs the plug-in method named by -Dmethod with
 * the options in the file named by -Doptions, and prints the outcome and what the printers got.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Printers.Socket::class, Printers.Connection::class])
class PrinterExample {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        Printers.pairBluetooth(app)
        Printers.attachUsb(app)
        val plugin = DraraRiaPrinterPlugin()
        plugin.setContext(app)
        plugin.load()
        // getMethod finds only a public method taking exactly one PluginCall, and throws when the
        // property is unset or names no such method.
        val method = plugin.javaClass.getMethod(System.getProperty("method"), PluginCall::class.java)
        // Refuses public methods that lack the annotation Capacitor uses to expose methods to
        // JavaScript.
        check(method.isAnnotationPresent(PluginMethod::class.java)) { "${method.name} is not a @PluginMethod" }
        val call = PluginCall(JSObject(File(System.getProperty("options")).readText()))
        method.invoke(plugin, call)
        println("resolved: ${call.resolved}")
        println("rejected: ${call.rejected}")
        println("Bluetooth printer received: ${HexFormat.of().formatHex(Printers.bluetoothBytes.toByteArray())}")
        println("USB printer received: ${HexFormat.of().formatHex(Printers.usbBytes.toByteArray())}")
        plugin.handleOnDestroy()
    }
}
