/*
 * Exposes a Capacitor plugin that turns a JSON receipt payload into printer bytes and sends them
 * over Bluetooth serial, raw TCP or USB bulk transfer. Each print method checks its call
 * arguments, calls buildPrinterBytes (raw base64, raw hex or rendered text), then hands the bytes
 * to a transport sender, and resolves with the byte count or rejects with a message. Bluetooth
 * keeps one cached socket that printBluetooth, warmBluetooth and a 25-second heartbeat share under
 * socketCacheLock, so warmBluetooth can open it ahead of a print that later reuses it. Payload
 * fields pick the device: printerId and metadata give a Bluetooth address or name, and USB
 * vendor/product IDs, a device name, the device class or a bulk endpoint.
 */
package drararia.merchantpos

import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import android.os.Build
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern
import org.json.JSONObject

/**
 * Registers the plugin with Capacitor and declares the one permission alias that printBluetooth
 * and bluetoothPermissionCallback check; below Android S that check is skipped.
 */
@CapacitorPlugin(
  name = "DraraRiaPrinter",
  permissions = [
    Permission(
      alias = "bluetooth",
      strings = ["android.permission.BLUETOOTH_CONNECT"]
    )
  ]
)
class DraraRiaPrinterPlugin : Plugin() {
  /**
   * Result of extractBluetoothTarget. rawValue is the payload text, kept for error messages,
   * address holds a colon-form MAC when one was recognized, and name holds text to match against
   * paired device names; the builder sets address or name, never both.
   */
  data class BluetoothTarget(
    val rawValue: String,
    val address: String? = null,
    val name: String? = null
  )

  /**
   * Service UUID passed to both record-based socket factories in connectBluetoothWithTimeout.
   */
  private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
  /**
   * Broadcast action of the USB permission PendingIntent; the receiver in requestUsbPermission
   * filters on this exact string, so both sides read it from this field.
   */
  private val usbPermissionAction = "drararia.merchantpos.USB_PERMISSION"
  /**
   * Guards cachedBluetoothSocket and cachedBluetoothAddress as a pair. The heartbeat,
   * warmBluetooth, sendViaSpp and handleOnDestroy read or replace them only inside this lock, so
   * the address always describes the socket stored beside it.
   */
  private val socketCacheLock = Any()
  @Volatile private var cachedBluetoothSocket: android.bluetooth.BluetoothSocket? = null
  @Volatile private var cachedBluetoothAddress: String? = null
  // Per-device lock; different devices can print simultaneously.
  private val deviceLocks = java.util.concurrent.ConcurrentHashMap<String, Any>()
  /**
   * Uses the ConcurrentMap form of getOrPut, which inserts through putIfAbsent, so concurrent
   * callers with the same key get the same lock object.
   */
  private fun deviceLock(deviceKey: String): Any =
    deviceLocks.getOrPut(deviceKey) { Any() }
  /**
   * Has a single thread, so heartbeat runs never overlap; handleOnDestroy shuts it down.
   */
  private val heartbeatExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

  /**
   * Starts the heartbeat when the plugin loads. The first run comes 25 seconds after load, and
   * each later run 25 seconds after the previous one ends.
   */
  override fun load() {
    super.load()
    // Keep-alive: flush the cached socket and drop it if the flush fails
    heartbeatExecutor.scheduleWithFixedDelay(Runnable {
      // Runs under socketCacheLock, so a flush never interleaves with a print write or a
      // reconnect; with nothing cached the run returns at once.
      synchronized(socketCacheLock) {
        val sock = cachedBluetoothSocket
        if (sock == null) return@Runnable
        try {
          sock.outputStream.flush()
        } catch (_: Exception) {
          try { sock.close() } catch (_: Throwable) {}
          cachedBluetoothSocket = null
          cachedBluetoothAddress = null
        }
      }
    }, 25, 25, TimeUnit.SECONDS)
  }

  override fun handleOnDestroy() {
    super.handleOnDestroy()
    // Stops future heartbeats before closing. The close waits on socketCacheLock, so a write in
    // progress finishes first.
    heartbeatExecutor.shutdownNow()
    synchronized(socketCacheLock) {
      try { cachedBluetoothSocket?.close() } catch (_: Throwable) {}
      cachedBluetoothSocket = null
      cachedBluetoothAddress = null
    }
  }

  @PluginMethod
  fun printBluetooth(call: PluginCall) {
    // Runtime permission is requested only on S and newer. Capacitor then saves the call and
    // re-dispatches it to bluetoothPermissionCallback, which continues the same print.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
      getPermissionState("bluetooth") != PermissionState.GRANTED
    ) {
      requestPermissionForAlias("bluetooth", call, "bluetoothPermissionCallback")
      return
    }

    printBluetoothInternal(call)
  }

  @PluginMethod
  fun warmBluetooth(call: PluginCall) {
    // Unlike printBluetooth, warming never rejects and never asks for permission. Every missing
    // precondition or connect failure resolves with cached false, so the result is only a hint.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
      getPermissionState("bluetooth") != PermissionState.GRANTED
    ) {
      val out = JSObject(); out.put("cached", false); call.resolve(out); return
    }
    // A missing payloadJson becomes empty, which fails JSON parsing in extractBluetoothTarget, so
    // the call resolves with cached false.
    val payloadJson = call.getString("payloadJson").orEmpty()
    val adapter = BluetoothAdapter.getDefaultAdapter()
    if (adapter == null || !adapter.isEnabled) {
      val out = JSObject(); out.put("cached", false); call.resolve(out); return
    }
    val target = extractBluetoothTarget(payloadJson)
    if (target == null) {
      val out = JSObject(); out.put("cached", false); call.resolve(out); return
    }
    val device = resolveBluetoothDevice(adapter, target)
    if (device == null) {
      val out = JSObject(); out.put("cached", false); call.resolve(out); return
    }
    try {
      synchronized(socketCacheLock) {
        val cached = cachedBluetoothSocket
        // A live socket already open to the same address needs no work. Any other cached socket,
        // including one to another printer, is closed and replaced.
        if (cached != null && cached.isConnected && cachedBluetoothAddress == device.address) {
          val out = JSObject(); out.put("cached", true); call.resolve(out); return
        }
        try { cached?.close() } catch (_: Throwable) {}
        // The connect can take up to 5 seconds per attempt, 15 seconds over three attempts, and it
        // runs while socketCacheLock is held, so prints and the heartbeat wait for it.
        cachedBluetoothSocket = connectBluetoothWithTimeout(device)
        cachedBluetoothAddress = device.address
      }
      val out = JSObject(); out.put("cached", true); call.resolve(out)
    } catch (e: Exception) {
      val out = JSObject(); out.put("cached", false); call.resolve(out)
    }
  }

  @PluginMethod
  fun printLan(call: PluginCall) {
    val payloadJson = call.getString("payloadJson")
    val host = call.getString("host")
    // Port defaults to 9100 when absent; the elvis also covers a null return from getInt.
    val port = call.getInt("port", 9100) ?: 9100

    if (payloadJson.isNullOrBlank()) {
      call.reject("payloadJson is required")
      return
    }

    if (host.isNullOrBlank()) {
      call.reject("host is required")
      return
    }

    if (port !in 1..65535) {
      call.reject("port must be between 1 and 65535")
      return
    }

    try {
      // Bytes are built before the socket opens. Bad JSON does not fail here, but malformed rawB64
      // throws and ends in the catch below.
      val receiptBytes = buildPrinterBytes(payloadJson)
      // Connect gives up after 4000 ms. soTimeout only affects reads, and this method does none.
      // Both use blocks close the socket whether the write succeeds or throws.
      Socket().use { socket ->
        socket.connect(InetSocketAddress(host, port), 4000)
        socket.soTimeout = 4000
        socket.getOutputStream().use { out ->
          out.write(receiptBytes)
          out.flush()
        }
      }

      val result = JSObject()
      result.put("", true)
      result.put("bytesSent", receiptBytes.size)
      call.resolve(result)
    } catch (error: Exception) {
      call.reject("LAN print failed: ${error.message}", error)
    }
  }

  @PluginMethod
  fun printUsb(call: PluginCall) {
    val payloadJson = call.getString("payloadJson")
    if (payloadJson.isNullOrBlank()) {
      call.reject("payloadJson is required")
      return
    }

    // getSystemService can return null or an unexpected type; the as? cast turns both into the
    // unavailable rejection.
    val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
    if (usbManager == null) {
      call.reject("USB manager unavailable on this device")
      return
    }

    // findUsbDevice returns null only when every fallback misses. The two messages tell an empty
    // device list apart from a list with no match.
    val usbDevice = findUsbDevice(usbManager, payloadJson)
    if (usbDevice == null) {
      val attached = usbManager.deviceList.values
      val detail =
        if (attached.isEmpty()) {
          "No USB device detected on this phone. Use an OTG cable, power the printer on, or switch Interface Port to Bluetooth if the printer is MPT-II / BT-only."
        } else {
          "USB device(s) attached but none matched. In Hardware Node enter vendor:product hex (e.g. 0483:5740) from the printer box or a USB info app."
        }
      call.reject("No compatible USB printer found. $detail")
      return
    }

    try {
      // Without permission, requestUsbPermission blocks this thread for up to 15 seconds waiting
      // for the user's answer; a timeout counts as denied.
      val hasPermission = usbManager.hasPermission(usbDevice) || requestUsbPermission(usbManager, usbDevice)
      if (!hasPermission) {
        call.reject("USB permission denied for printer device")
        return
      }

      // Bytes are built only after permission, so a denied request never decodes rawB64 or rawHex.
      val receiptBytes = buildPrinterBytes(payloadJson)
      sendViaUsb(usbManager, usbDevice, receiptBytes)
      val result = JSObject()
      result.put("", true)
      result.put("bytesSent", receiptBytes.size)
      result.put("vendorId", usbDevice.vendorId)
      result.put("productId", usbDevice.productId)
      call.resolve(result)
    } catch (error: Exception) {
      call.reject("USB print failed: ${error.message}", error)
    }
  }

  @PermissionCallback
  private fun bluetoothPermissionCallback(call: PluginCall) {
    // Below S this alias has no runtime permission, so the callback prints directly.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      printBluetoothInternal(call)
      return
    }

    val granted = getPermissionState("bluetooth") == PermissionState.GRANTED
    if (!granted) {
      call.reject("Missing BLUETOOTH_CONNECT permission")
      return
    }

    printBluetoothInternal(call)
  }

  /**
   * Shared tail of printBluetooth and its permission callback: it checks the payload, the adapter
   * state and the target, picks a bonded device, then sends under the per-device lock. Only bonded
   * devices count, so an unpaired printer is rejected here rather than during connect.
   */
  private fun printBluetoothInternal(call: PluginCall) {
    val payloadJson = call.getString("payloadJson")
    if (payloadJson.isNullOrBlank()) {
      call.reject("payloadJson is required")
      return
    }

    val adapter = BluetoothAdapter.getDefaultAdapter()
    if (adapter == null) {
      call.reject("Bluetooth is not available on this device")
      return
    }

    if (!adapter.isEnabled) {
      call.reject("Bluetooth is disabled")
      return
    }

    val target = extractBluetoothTarget(payloadJson)
    if (target == null) {
      call.reject("Bluetooth target is required in payload.printerId or payload.metadata.btAddress/btName")
      return
    }

    val device = resolveBluetoothDevice(adapter, target)
    if (device == null) {
      call.reject("No paired Bluetooth printer found for target ${target.rawValue}")
      return
    }

    // Prints to the same address queue on this lock. The call resolves or rejects inside it, after
    // sendViaSpp returns or throws.
    synchronized(deviceLock("" + device.address)) {
      try {
        val receiptBytes = buildPrinterBytes(payloadJson)
        sendViaSpp(device, receiptBytes)

        val result = JSObject()
        result.put("", true)
        result.put("bytesSent", receiptBytes.size)
        result.put("deviceAddress", device.address)
        result.put("deviceName", device.name ?: "")
        call.resolve(result)
      } catch (error: Exception) {
        call.reject("Bluetooth print failed: ${error.message}", error)
      }
    }
  }

  /**
   * Preference order, where the first hit wins: printerId as a MAC, metadata.btAddress as a MAC,
   * the stricter MAC pattern on either raw value, metadata.btName, then printerId as a name. For
   * example, printerId "12-34-56-78-9a-bc" gives address 12:34:56:78:9A:BC, while printerId
   * "Kitchen" with no metadata gives name Kitchen. Invalid JSON or no usable field yields null.
   */
  private fun extractBluetoothTarget(payloadJson: String): BluetoothTarget? {
    return try {
      val root = JSONObject(payloadJson)
      val printerId = root.optString("printerId", "").trim()
      val metadata = root.optJSONObject("metadata")
      val btAddressRaw = metadata?.optString("btAddress", "")?.trim().orEmpty()
      val btName = metadata?.optString("btName", "")?.trim().orEmpty()

      val normalizedPrinterId = normalizeBluetoothMac(printerId)
      if (normalizedPrinterId != null) {
        return BluetoothTarget(printerId, normalizedPrinterId, null)
      }

      val normalizedBtAddr = normalizeBluetoothMac(btAddressRaw)
      if (normalizedBtAddr != null) {
        return BluetoothTarget(btAddressRaw, normalizedBtAddr, null)
      }

      if (printerId.isNotEmpty() && looksLikeMacAddress(printerId)) {
        return BluetoothTarget(printerId, printerId, null)
      }

      if (btAddressRaw.isNotEmpty() && looksLikeMacAddress(btAddressRaw)) {
        return BluetoothTarget(btAddressRaw, btAddressRaw, null)
      }

      if (btName.isNotEmpty()) {
        return BluetoothTarget(btName, null, btName)
      }

      if (printerId.isNotEmpty()) {
        return BluetoothTarget(printerId, null, printerId)
      }

      null
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Matches exactly six hex pairs separated by colons or hyphens, in any mix, such as
   * 12:34-56:78:9a:BC.
   */
  private fun looksLikeMacAddress(value: String): Boolean {
    val pattern = Pattern.compile("([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}")
    return pattern.matcher(value).matches()
  }

  /**
   * Uppercases the text, strips every non-hex character and accepts the result only when exactly
   * 12 hex digits remain, then regroups them in colon-separated pairs. For example,
   * "12-34-56-78-9a-bc" compacts to 123456789ABC and becomes 12:34:56:78:9A:BC. Any separator or
   * spacing passes, while "Kitchen" compacts to CE and is refused.
   */
  private fun normalizeBluetoothMac(value: String): String? {
    val trimmed = value.trim()
    if (trimmed.isEmpty()) return null
    val upper = trimmed.uppercase(Locale.ROOT)
    val compact = Pattern.compile("[^0-9A-F]").matcher(upper).replaceAll("")
    if (compact.length != 12) return null
    return (0 until 12 step 2).joinToString(":") { idx ->
      compact.substring(idx, idx + 2)
    }
  }

  /**
   * Payload priority: decode metadata.rawB64 and send it as is, else use metadata.rawHex, else
   * render the receipt as UTF-8 text between fixed command bytes. Unparsable JSON skips the raw
   * branches and prints the text Print Error.
   */
  private fun buildPrinterBytes(payloadJson: String): ByteArray {
    val root = try { JSONObject(payloadJson) } catch (_: Throwable) { null }
    val metadata = root?.optJSONObject("metadata")

    // optString with a null fallback yields null for an absent key, so the blank check covers both
    // missing and whitespace-only values.
    val rawB64 = metadata?.optString("rawB64", null)?.trim()
    if (!rawB64.isNullOrBlank()) {
      // Base64.decode throws IllegalArgumentException on bad input; every caller catches it and
      // rejects the call.
      return android.util.Base64.decode(rawB64, android.util.Base64.DEFAULT)
    }

    val rawHex = metadata?.optString("rawHex", null)?.trim()
    if (!rawHex.isNullOrBlank()) {
      return hexToBytes(rawHex)
    }

    val receiptText = root?.let { renderReceiptText(it) } ?: "Print Error"
    val out = ByteArrayOutputStream()
    // The byte sequences before and after the text are fixed and never depend on the payload. The
    // text is encoded as UTF-8 only, with no code-page conversion.
    out.write(byteArrayOf(0x1B, 0x40))
    out.write(byteArrayOf(0x1B, 0x61, 0x00))
    out.write(receiptText.toByteArray(Charsets.UTF_8))
    out.write(byteArrayOf(0x1B, 0x64, 0x04))
    out.write(byteArrayOf(0x1D, 0x56, 0x01))
    return out.toByteArray()
  }

  /**
   * Reads pairs of hex digits and moves one character forward whenever a pair is not two hex
   * digits, so separators drop out. "1B 40" has 5 characters and room for 2 bytes: it reads 1B,
   * skips the space, then reads 40. The buffer is sized for length/2 and trimmed when fewer bytes
   * were read, so "1B  40" yields 2 of 3. A lone digit without a partner, such as the final B in
   * A1B, is dropped.
   */
  private fun hexToBytes(hex: String): ByteArray {
    val maxBytes = hex.length / 2
    val bytes = ByteArray(maxBytes)
    var idx = 0
    var i = 0
    while (i < hex.length - 1) {
      val hi = hexCharVal(hex[i])
      val lo = hexCharVal(hex[i + 1])
      if (hi >= 0 && lo >= 0) {
        bytes[idx++] = ((hi shl 4) or lo).toByte()
        i += 2
      } else {
        i++
      }
    }
    return if (idx == maxBytes) bytes else bytes.copyOf(idx)
  }

  /**
   * Returns the nibble value of a hex digit in either case, or -1 for anything else; hexToBytes
   * uses the -1 to skip characters.
   */
  private fun hexCharVal(c: Char): Int = when (c) {
    in '0'..'9' -> c - '0'
    in 'A'..'F' -> c - 'A' + 10
    in 'a'..'f' -> c - 'a' + 10
    else -> -1
  }

  /**
   * Missing fields fall back to defaults: store DraraRia, document BILL and zero amounts. The
   * order line, the date line and the footer are left out when blank. Each item gives a name line
   * and a quantity-and-total line, and array entries that are not objects are skipped. appendLine
   * ends each line with \n.
   */
  private fun renderReceiptText(root: JSONObject): String {
    val storeName = root.optString("storeName", "DraraRia")
    val documentType = root.optString("documentType", "BILL")
    val orderId = root.optString("orderId", "")
    val issuedAtIso = root.optString("issuedAtIso", "")
    val items = root.optJSONArray("items")
    val subtotal = root.optDouble("subtotal", 0.0)
    val extraAmount = root.optDouble("extraAmount", 0.0)
    val grandTotal = root.optDouble("grandTotal", 0.0)
    val footerText = root.optString("footerText", "")

    val builder = StringBuilder()
    builder.appendLine(storeName.uppercase(Locale.ROOT))
    builder.appendLine(documentType)
    if (orderId.isNotBlank()) builder.appendLine("Order: $orderId")
    if (issuedAtIso.isNotBlank()) builder.appendLine("" + issuedAtIso)
    builder.append("")

    if (items != null) {
      for (i in 0 until items.length()) {
        val item = items.optJSONObject(i) ?: continue
        val name = item.optString("name", "Item")
        val qty = item.optDouble("qty", 0.0)
        val total = item.optDouble("total", 0.0)
        builder.appendLine(name)
        builder.appendLine("" + formatNumber(qty) + "  " + formatCurrency(total))
      }
    }

    builder.append("")
    builder.appendLine("Subtotal: ${formatCurrency(subtotal)}")
    builder.appendLine("" + formatCurrency(extraAmount))
    builder.appendLine("Total: ${formatCurrency(grandTotal)}")
    if (footerText.isNotBlank()) {
      builder.append("")
      builder.appendLine(footerText)
    }

    return builder.toString()
  }

  /**
   * Whole values print without decimals, so a qty of 2.0 prints 2 and 1.5 prints 1.50.
   * String.format uses the default locale, so the decimal separator can be a comma.
   */
  private fun formatNumber(value: Double): String {
    val isWhole = value % 1.0 == 0.0
    return if (isWhole) value.toInt().toString() else String.format("%.2f", value)
  }

  /**
   * Always two decimals in the default locale, for example 3.5 becomes 3.50.
   */
  private fun formatCurrency(value: Double): String {
    return String.format("%.2f", value)
  }

  /**
   * Searches only bonded devices. An address must equal the device address exactly, case included,
   * and extractBluetoothTarget supplies the uppercase colon form. If the address finds nothing,
   * the name steps run, but targets built with an address carry no name, so they end in null.
   * Names match first exactly ignoring case, then as a substring, and the first bonded device in
   * iteration order wins.
   */
  private fun resolveBluetoothDevice(adapter: BluetoothAdapter, target: BluetoothTarget): BluetoothDevice? {
    val bondedDevices = adapter.bondedDevices.toList()
    if (bondedDevices.isEmpty()) return null

    val targetAddress = target.address
    if (targetAddress != null) {
      val exactAddress = bondedDevices.firstOrNull { it.address == targetAddress }
      if (exactAddress != null) {
        return exactAddress
      }
    }

    val targetName = target.name?.trim().orEmpty()
    if (targetName.isEmpty()) return null

    val exactName = bondedDevices.firstOrNull { (it.name ?: "").equals(targetName, ignoreCase = true) }
    if (exactName != null) return exactName

    return bondedDevices.firstOrNull { (it.name ?: "").contains(targetName, ignoreCase = true) }
  }

  /**
   * Sends through the cached socket when it is connected to this address. Otherwise it opens a new
   * connection, caches it and writes. The whole method holds socketCacheLock, so a connect blocks
   * the heartbeat and other prints.
   */
  private fun sendViaSpp(device: BluetoothDevice, payload: ByteArray) {
    synchronized(socketCacheLock) {
      val cached = cachedBluetoothSocket
      // Reuse cached socket if still connected to the same device
      if (cached != null && cached.isConnected && cachedBluetoothAddress == device.address) {
        // A failed write on the reused socket is swallowed, and control falls through to one fresh
        // connection below. The caller sees an error only if that fresh attempt also fails.
        try {
          cached.outputStream.write(payload)
          cached.outputStream.flush()
          return
        } catch (_: Exception) {
          // Socket went stale — fall through to create a new one
          try { cached.close() } catch (_: Throwable) {}
          cachedBluetoothSocket = null
          cachedBluetoothAddress = null
        }
      }
      // Reached when nothing usable is cached. It closes a socket that is disconnected or tied to
      // another address before the reference is overwritten.
      try { cachedBluetoothSocket?.close() } catch (_: Throwable) {}
      // Create a new connection and cache it
      val socket = connectBluetoothWithTimeout(device)
      cachedBluetoothSocket = socket
      cachedBluetoothAddress = device.address
      // The socket stays cached after a successful write, ready for the next print and the
      // heartbeat. A failed write on this fresh socket is not retried: the socket is closed, the
      // cache cleared, and the error rethrown to printBluetoothInternal.
      try {
        socket.outputStream.write(payload)
        socket.outputStream.flush()
      } catch (e: Exception) {
        try { socket.close() } catch (_: Throwable) {}
        cachedBluetoothSocket = null
        cachedBluetoothAddress = null
        throw e
      }
    }
  }

  /**
   * Open a Bluetooth RFCOMM socket and connect with a hard 5-second timeout.
   * We run connect() in a separate thread so we can abandon it after 5 s.
   */
  private fun connectBluetoothWithTimeout(device: BluetoothDevice): android.bluetooth.BluetoothSocket {
    // Attempt sequence: insecure UUID socket, secure UUID socket, rfcomm channel 1 via reflection
    val attempts: List<() -> android.bluetooth.BluetoothSocket> = listOf(
      { device.createInsecureRfcommSocketToServiceRecord(sppUuid) },
      { device.createRfcommSocketToServiceRecord(sppUuid) },
      { createRfcommSocketViaReflection(device, 1) }
    )
    // Holds the error from the most recent failed attempt, which is what the caller gets if all
    // three fail.
    var lastError: Exception? = null

    // A factory that throws, such as the reflective one when its method is missing, is recorded,
    // and the loop moves to the next attempt.
    for (attemptFactory in attempts) {
      val socket = try { attemptFactory() } catch (e: Exception) {
        lastError = e
        continue
      }

      // Attempt connect() in a thread so we can enforce a 5-second deadline
      val errorRef = arrayOfNulls<Exception>(1)
      // errorRef carries the connect exception out of the thread. It is read only after join has
      // seen the thread finish, which makes the write visible.
      val connectThread = Thread {
        try { socket.connect() } catch (e: Exception) { errorRef[0] = e }
      }
      connectThread.start()
      connectThread.join(5000) // wait up to 5 s

      // Closing a BluetoothSocket aborts a pending connect, so the blocked thread ends soon after.
      // Any exception it then stores in errorRef is never read.
      if (connectThread.isAlive) {
        // connect() is still blocked
        connectThread.interrupt()
        try { socket.close() } catch (_: Throwable) {}
        lastError = Exception("Bluetooth connect timed out after 5 s")
        continue
      }

      val err = errorRef[0]
      if (err != null) {
        try { socket.close() } catch (_: Throwable) {}
        lastError = err
        continue
      }

      // Success
      return socket
    }

    throw lastError ?: IllegalStateException("Bluetooth SPP connection failed after all attempts")
  }

  /**
   * Looks up createRfcommSocket(int) on BluetoothDevice by reflection. A missing method, or a
   * failure inside it, surfaces as an exception that the attempt loop records.
   */
  private fun createRfcommSocketViaReflection(device: BluetoothDevice, channel: Int): android.bluetooth.BluetoothSocket {
    val method = BluetoothDevice::class.java.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
    return method.invoke(device, channel) as android.bluetooth.BluetoothSocket
  }

  /**
   * Picks a device in this order: exact vendor and product ID, exact device name after a usb:
   * prefix, the first device whose device-level class is printer, then the first device with any
   * bulk OUT endpoint. The last fallback accepts a device that is not a printer.
   */
  private fun findUsbDevice(usbManager: UsbManager, payloadJson: String): UsbDevice? {
    val attached = usbManager.deviceList.values.toList()
    if (attached.isEmpty()) {
      return null
    }

    val root = try { JSONObject(payloadJson) } catch (_: Throwable) { null }
    val metadata = root?.optJSONObject("metadata")
    val printerId = root?.optString("printerId", "")?.trim().orEmpty()
    val metadataVendorId = parseIntFlexible(metadata?.optString("usbVendorId", null))
    val metadataProductId = parseIntFlexible(metadata?.optString("usbProductId", null))
    val parsedFromPrinterId = parseVendorProductFromPrinterId(printerId)
    // Metadata wins field by field, so the vendor can come from metadata and the product from
    // printerId; the exact match runs only when both are known.
    val vendorId = metadataVendorId ?: parsedFromPrinterId?.first
    val productId = metadataProductId ?: parsedFromPrinterId?.second

    if (vendorId != null && productId != null) {
      val exact = attached.firstOrNull { it.vendorId == vendorId && it.productId == productId }
      if (exact != null) {
        return exact
      }
    }

    // The text after usb: must equal the UsbManager device name exactly.
    if (printerId.startsWith("usb:", ignoreCase = true)) {
      val byName = printerId.removePrefix("usb:")
      val namedDevice = attached.firstOrNull { it.deviceName == byName }
      if (namedDevice != null) {
        return namedDevice
      }
    }

    val printerClass = attached.firstOrNull {
      it.deviceClass == UsbConstants.USB_CLASS_PRINTER
    }
    if (printerClass != null) {
      return printerClass
    }

    return attached.firstOrNull { device ->
      (0 until device.interfaceCount).any { ifIndex ->
        val usbInterface = device.getInterface(ifIndex)
        (0 until usbInterface.endpointCount).any { epIndex ->
          val endpoint = usbInterface.getEndpoint(epIndex)
          endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
            endpoint.direction == UsbConstants.USB_DIR_OUT
        }
      }
    }
  }

  /**
   * Parses hex only with a 0x prefix and decimal otherwise: "0x0483" gives 1155, while "0483"
   * gives 483. Blank or unparsable input returns null.
   */
  private fun parseIntFlexible(value: String?): Int? {
    val trimmed = value?.trim().orEmpty()
    if (trimmed.isEmpty()) {
      return null
    }

    return if (trimmed.startsWith("0x", ignoreCase = true)) {
      trimmed.substring(2).toIntOrNull(16)
    } else {
      trimmed.toIntOrNull(10)
    }
  }

  /**
   * Reads the two fields of printerId as hex, with or without a usb: prefix: "usb:0483:5740" gives
   * (1155, 22336). Anything else, such as a path after usb:, returns null.
   */
  private fun parseVendorProductFromPrinterId(printerId: String): Pair<Int, Int>? {
    if (printerId.isBlank()) {
      return null
    }

    val pattern = Pattern.compile("(?i)(?:usb:)?([0-9A-F]{1,4}):([0-9A-F]{1,4})")
    val matcher = pattern.matcher(printerId.trim())
    if (!matcher.matches()) {
      return null
    }

    // Both groups matched 1 to 4 hex digits, so toInt(16) cannot fail or overflow here.
    val vendor = matcher.group(1).orEmpty().toInt(16)
    val product = matcher.group(2).orEmpty().toInt(16)
    return Pair(vendor, product)
  }

  /**
   * Registers a one-off receiver, asks UsbManager to prompt the user, and blocks on a latch until
   * the reply arrives or 15 seconds pass. The receiver is unregistered on every exit.
   */
  private fun requestUsbPermission(usbManager: UsbManager, usbDevice: UsbDevice): Boolean {
    val latch = CountDownLatch(1)
    val granted = AtomicBoolean(false)
    val appContext = context.applicationContext

    val usbReceiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent?) {
        // Ignores other intents and leaves the latch alone, so only the permission reply releases
        // the wait.
        if (intent == null || intent.action != usbPermissionAction) {
          return
        }

        granted.set(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
        latch.countDown()
      }
    }

    val filter = IntentFilter(usbPermissionAction)
    // Android 13 and newer take an export flag. Not exported limits the receiver to broadcasts
    // from this app, and the PendingIntent below is addressed to this package.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      appContext.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      appContext.registerReceiver(usbReceiver, filter)
    }

    try {
      // From S on, FLAG_MUTABLE is needed because the system writes the grant result and device
      // extras into this intent; an immutable intent would arrive without them.
      val flags = PendingIntent.FLAG_UPDATE_CURRENT or
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
      val pendingIntent = PendingIntent.getBroadcast(
        appContext,
        0,
        Intent(usbPermissionAction).setPackage(appContext.packageName),
        flags
      )
      usbManager.requestPermission(usbDevice, pendingIntent)
      // Returns after the reply or after 15 seconds, and a timeout leaves granted false.
      // Registered receivers run on the main thread, so this wait must happen on another thread
      // for the reply to arrive in time.
      latch.await(15, TimeUnit.SECONDS)
      return granted.get()
    } finally {
      // Unregistering happens after both a reply and a timeout. Errors are ignored so they cannot
      // replace the result or an exception already thrown.
      try {
        appContext.unregisterReceiver(usbReceiver)
      } catch (_: Throwable) {
        // no-op
      }
    }
  }

  /**
   * Opens the device, finds the first bulk OUT endpoint, claims its interface, writes the payload
   * in chunks, then releases the interface. useSafely closes the connection on success and on
   * failure.
   */
  private fun sendViaUsb(usbManager: UsbManager, usbDevice: UsbDevice, payload: ByteArray) {
    val connection = usbManager.openDevice(usbDevice)
      ?: throw IllegalStateException("Unable to open USB printer connection")

    useSafely(connection) {
      val endpointPair = findUsbWriteEndpoint(usbDevice)
        ?: throw IllegalStateException("No writable USB endpoint found for printer")

      val usbInterface = endpointPair.first
      val endpointOut = endpointPair.second

      // force set to true lets the claim detach a kernel driver already bound to the interface.
      if (!connection.claimInterface(usbInterface, true)) {
        throw IllegalStateException("Unable to claim USB interface")
      }

      try {
        val chunkSize = 16 * 1024
        var offset = 0
        while (offset < payload.size) {
          val chunkLength = minOf(chunkSize, payload.size - offset)
          val chunk = payload.copyOfRange(offset, offset + chunkLength)
          // Sends at most 16384 bytes per transfer, with a 10-second timeout each. A 40000-byte
          // receipt goes out as 16384, 16384 and 7232 when every transfer completes in full.
          val transferred = connection.bulkTransfer(endpointOut, chunk, chunk.size, 10000)
          if (transferred <= 0) {
            throw IllegalStateException("USB bulk transfer failed")
          }
          // Advancing by the reported count resends any unsent remainder in the next chunk. A zero
          // or negative count aborts the whole print.
          offset += transferred
        }
      } finally {
        connection.releaseInterface(usbInterface)
      }
    }
  }

  /**
   * Returns the first bulk OUT endpoint, scanning interfaces and then endpoints, together with its
   * interface, which must be claimed before writing.
   */
  private fun findUsbWriteEndpoint(device: UsbDevice): Pair<android.hardware.usb.UsbInterface, UsbEndpoint>? {
    for (interfaceIndex in 0 until device.interfaceCount) {
      val usbInterface = device.getInterface(interfaceIndex)
      for (endpointIndex in 0 until usbInterface.endpointCount) {
        val endpoint: UsbEndpoint = usbInterface.getEndpoint(endpointIndex)
        if (
          endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
          endpoint.direction == UsbConstants.USB_DIR_OUT
        ) {
          return Pair(usbInterface, endpoint)
        }
      }
    }
    return null
  }

  /**
   * Runs action, then closes the connection whether it returned or threw; a close failure is
   * ignored so it cannot hide the action's exception.
   */
  private fun useSafely(connection: UsbDeviceConnection, action: () -> Unit) {
    try {
      action()
    } finally {
      try {
        connection.close()
      } catch (_: Throwable) {
        // no-op
      }
    }
  }
}
