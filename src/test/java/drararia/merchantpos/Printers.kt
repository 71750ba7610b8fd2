/*
 * Lets Robolectric tests stand in real printers and read back the exact bytes the app sends them.
 * pairBluetooth and attachUsb set up the devices the app will find, and the three shadow classes
 * catch the output. Socket hands every Bluetooth socket the shared bluetoothBytes stream.
 * Connection copies each USB bulk transfer into usbBytes. Manager answers a USB permission request
 * at once with a granted reply. The shadows only take effect once a test lists them among its
 * Robolectric shadows, and nothing here clears the two buffers between tests.
 */
package drararia.merchantpos

import android.Manifest
import android.app.Application
import android.app.PendingIntent
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager

/** Robolectric's devices as printers: a paired Bluetooth printer and attached USB printers, keeping the bytes they get. */
object Printers {
    const val MAC = "00:11:22:33:AA:BB"
    /**
     * Shared by every socket and never reset here, so a test should call reset() before it acts or
     * it also sees bytes written earlier.
     */
    val bluetoothBytes = ByteArrayOutputStream()
    val usbBytes = ByteArrayOutputStream()

    fun pairBluetooth(app: Application, name: String = "MPT-II Printer") {
        // Granted first so that code checking BLUETOOTH_CONNECT, which Android 12 and later
        // require to read bonded devices and their names, gets past the check.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(MAC)
        shadowOf(device).setName(name)
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        // The app lists printers through the adapter's bonded set, so the device must be put there
        // as well as given a bonded state.
        shadowOf(adapter).setBondedDevices(setOf(device))
    }

    fun attachUsb(app: Application, name: String = "/dev/bus/usb/001/002", vendorId: Int = 0x0483, productId: Int = 0x5740, deviceClass: Int = UsbConstants.USB_CLASS_PRINTER, granted: Boolean = true): UsbDevice {
        val usbInterface = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2)
        // USB_DIR_OUT is 0, so the address is 0x01, a host-to-device bulk endpoint with 64-byte
        // packets; this is the one endpoint that code looking for a bulk OUT endpoint will find.
        usbInterface.setEndpoints(arrayOf(UsbEndpoint(UsbConstants.USB_DIR_OUT or 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        val configuration = UsbConfiguration(1, "printer", 0, 50)
        configuration.setInterfaces(arrayOf(usbInterface))
        val device = UsbDevice.Builder(name, vendorId, productId, deviceClass, 0, 0, "Maker", "Printer", "1.0", arrayOf(configuration), "1", false, false, false, false, false).build(IUsbSerialReader.Default())
        // With granted false the device starts without permission, so the app has to call
        // requestPermission, which Manager answers.
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, granted)
        return device
    }

    @Implements(BluetoothSocket::class)
    class Socket : ShadowBluetoothSocket() {
        /**
         * Every socket returns the same stream, so writes to any Bluetooth device all end up in
         * bluetoothBytes.
         */
        @Implementation
        override fun getOutputStream(): OutputStream = bluetoothBytes
    }

    /** Grants a permission request the way the system does: the grant goes back as an extra filled into the pending intent. */
    @Implements(UsbManager::class)
    class Manager : ShadowUsbManager() {
        @Implementation
        fun requestPermission(device: UsbDevice, pendingIntent: PendingIntent) {
            // The reply intent carries only the granted extra and no EXTRA_DEVICE, so a receiver
            // that reads the device from the intent gets null.
            pendingIntent.send(RuntimeEnvironment.getApplication(), 0, Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        }
    }

    @Implements(UsbDeviceConnection::class)
    class Connection : ShadowUsbDeviceConnection() {
        @Implementation
        override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
            // The timeout is ignored, and every call counts as a full transfer of length bytes
            // read from offset 0. A caller that sends in pieces must therefore pass each piece at
            // the start of its own buffer.
            usbBytes.write(buffer, 0, length)
            return length
        }
    }
}
