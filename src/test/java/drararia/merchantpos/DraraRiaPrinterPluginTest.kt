/*
 * Robolectric tests for DraraRiaPrinterPlugin's LAN, Bluetooth and USB printing. Printers' shadows
 * provide a paired Bluetooth printer and attached USB devices, and they capture the bytes sent to
 * them. A loopback server socket receives network printing. Each test calls a plug-in method
 * synchronously and reads the call's resolved or rejected result.
 */
package drararia.merchantpos

import android.Manifest
import android.hardware.usb.UsbConstants
import android.os.Looper
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Printers.Socket::class, Printers.Connection::class, Printers.Manager::class])
class DraraRiaPrinterPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val plugin = DraraRiaPrinterPlugin()
    private val receipt = """{"storeName":"Drara Cafe","orderId":"A-17","items":[{"name":"Tea","qty":2,"total":3.5}],"subtotal":3.5,"extraAmount":0.35,"grandTotal":3.85}"""
    /**
     * The expected output has the store name in capitals, the order line, and each item's name
     * followed by quantity and two-decimal total. Subtotal, extra amount and total follow, all
     * between fixed control sequences.
     */
    private val receiptBytes = "\u001b@\u001ba\u0000DRARA CAFE\nBILL\nOrder: A-17\nTea\n2  3.50\nSubtotal: 3.50\n0.35\nTotal: 3.85\n\u001bd\u0004\u001dV\u0001".toByteArray()

    @Before
    fun load() {
        // Printers keeps its captured bytes across tests, so they are cleared first.
        Printers.bluetoothBytes.reset()
        Printers.usbBytes.reset()
        plugin.setContext(app)
        plugin.load()
    }

    @After
    fun destroy() = plugin.handleOnDestroy()

    /**
     * The method runs on the calling thread, so the returned call already holds its outcome.
     */
    private fun call(options: String, method: (PluginCall) -> Unit): PluginCall = PluginCall(JSObject(options)).also(method)

    /**
     * The receipt travels as a JSON string inside the options, under payloadJson.
     */
    private fun payload(json: String) = JSONObject().put("payloadJson", json).toString()

    @Test
    fun printLanSendsTheReceiptToHostAndPort() {
        // Port 0 takes a free loopback port. The reader collects bytes until the plug-in closes
        // the connection, and bytesSent must equal their count.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val received = Executors.newSingleThreadExecutor().submit<ByteArray> { server.accept().use { it.getInputStream().readBytes() } }
            val options = JSONObject(payload(receipt)).put("host", "127.0.0.1").put("port", server.localPort).toString()
            val result = call(options, plugin::printLan).resolved
            assertArrayEquals(receiptBytes, received.get(10, TimeUnit.SECONDS))
            assertEquals(receiptBytes.size, result.getInt("bytesSent"))
        }
    }

    @Test
    fun printBluetoothSendsTheReceiptToThePairedPrinter() {
        Printers.pairBluetooth(app)
        // The printer id is the paired address with dashes and lower case, and must still match.
        val result = call(payload(receipt.replace("{", """{"printerId":"00-11-22-33-aa-bb",""")), plugin::printBluetooth).resolved
        assertArrayEquals(receiptBytes, Printers.bluetoothBytes.toByteArray())
        assertEquals(Printers.MAC, result.getString("deviceAddress"))
        assertEquals("MPT-II Printer", result.getString("deviceName"))
    }

    @Test
    fun warmBluetoothKeepsAConnectedSocket() {
        Printers.pairBluetooth(app)
        val options = payload("""{"printerId":"${Printers.MAC}"}""")
        // Warming the same printer twice reports a cached socket both times; without a target, the
        // call resolves with cached false instead of rejecting.
        assertEquals(true, call(options, plugin::warmBluetooth).resolved.getBoolean("cached"))
        assertEquals(true, call(options, plugin::warmBluetooth).resolved.getBoolean("cached"))
        assertEquals(false, call(payload("{}"), plugin::warmBluetooth).resolved.getBoolean("cached"))
    }

    @Test
    fun printUsbSendsTheReceiptToTheAttachedPrinter() {
        Printers.attachUsb(app)
        val result = call(payload(receipt), plugin::printUsb).resolved
        assertArrayEquals(receiptBytes, Printers.usbBytes.toByteArray())
        assertEquals(0x0483, result.getInt("vendorId"))
        assertEquals(0x5740, result.getInt("productId"))
    }

    @Test
    fun printUsbAsksForThePermissionItLacks() {
        Printers.attachUsb(app, granted = false)
        // Without permission, printUsb waits for a grant delivered on the main looper. It
        // therefore runs on another thread while the test keeps idling the looper, and it must
        // print rather than reject.
        val printing = Executors.newSingleThreadExecutor().submit<PluginCall> { call(payload(receipt), plugin::printUsb) }
        while (!printing.isDone) shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, printing.get().rejected)
        assertArrayEquals(receiptBytes, Printers.usbBytes.toByteArray())
    }

    @Test
    fun eachMethodRejectsWhatItCannotPrint() {
        Printers.pairBluetooth(app)
        val lan = mapOf(
            "{}" to "payloadJson is required",
            payload(receipt) to "host is required",
            JSONObject(payload(receipt)).put("host", "127.0.0.1").put("port", 70000).toString() to "port must be between 1 and 65535"
        )
        lan.forEach { (options, message) -> assertEquals(message, call(options, plugin::printLan).rejected) }
        assertEquals("Bluetooth target is required in payload.printerId or payload.metadata.btAddress/btName", call(payload(receipt), plugin::printBluetooth).rejected)
        assertEquals("No paired Bluetooth printer found for target Kitchen", call(payload("""{"printerId":"Kitchen"}"""), plugin::printBluetooth).rejected)
        // With no USB device attached, the rejection starts with a fixed prefix.
        assertEquals(true, call(payload(receipt), plugin::printUsb).rejected.startsWith("No compatible USB printer found. No USB device detected"))
    }

    @Test
    fun rawBytesInMetadataArePrintedAsGiven() {
        Printers.attachUsb(app)
        // Raw bytes given as base64 or as spaced hex are printed unchanged, so the same five bytes
        // arrive twice.
        call(payload("""{"metadata":{"rawB64":"G0BIaQo="}}"""), plugin::printUsb)
        call(payload("""{"metadata":{"rawHex":"1b 40 48 69 0a"}}"""), plugin::printUsb)
        assertArrayEquals("\u001b@Hi\n\u001b@Hi\n".toByteArray(), Printers.usbBytes.toByteArray())
    }

    @Test
    fun bluetoothTargetsByAddressNameOrPartOfName() {
        Printers.pairBluetooth(app)
        // A target matches by address in another notation, by the full name in other case, or by
        // part of the name.
        val targets = listOf("""{"metadata":{"btAddress":"00:11:22:33:aa:bb"}}""", """{"printerId":"mpt-ii printer"}""", """{"metadata":{"btName":"MPT"}}""")
        targets.forEach { assertEquals(Printers.MAC, call(payload(it), plugin::printBluetooth).resolved.getString("deviceAddress")) }
    }

    @Test
    fun usbDevicesByVendorProductOrName() {
        Printers.attachUsb(app, "/dev/bus/usb/001/003", 0x0416, 0x5011, UsbConstants.USB_CLASS_PRINTER)
        Printers.attachUsb(app, "/dev/bus/usb/001/002", 0x0483, 0x5740, 0)
        // Hex and decimal ids both work, since 22336 is 0x5740. With no target, the printer-class
        // device 0x0416 is chosen over the other device.
        val targets = listOf("""{"printerId":"usb:0483:5740"}""", """{"metadata":{"usbVendorId":"0x0483","usbProductId":"22336"}}""", """{"printerId":"usb:/dev/bus/usb/001/002"}""")
        targets.forEach { assertEquals(0x0483, call(payload(it), plugin::printUsb).resolved.getInt("vendorId")) }
        assertEquals(0x0416, call(payload(receipt), plugin::printUsb).resolved.getInt("vendorId"))
    }

    @Test
    fun printBluetoothWithoutPermissionIsRejected() {
        Printers.pairBluetooth(app)
        // Denying BLUETOOTH_CONNECT must reject the call with its own message.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals("Missing BLUETOOTH_CONNECT permission", call(payload("""{"printerId":"${Printers.MAC}"}"""), plugin::printBluetooth).rejected)
    }
}
