/*
 * Opens the scanner's device, claims its interface and starts a thread that queues one read at a
 * time, joins the bytes into text and pushes each finished line into the processor that observe()
 * returns. Calling connect() again, or close(), first closes the stored connection.
 */
package xyz.evtabex.usbdevices.barcodescanner

import android.content.Context
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import io.reactivex.Flowable
import io.reactivex.processors.PublishProcessor
import java.nio.ByteBuffer
import kotlin.concurrent.thread

/**
 * Reads a connected scanner's text on a thread of its own and emits each line that isn't empty.
 */
class BarcodeScannerService(context: Context) {
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private val barcodes = PublishProcessor.create<String>()
    private var connection: UsbDeviceConnection? = null

    fun observe(): Flowable<String> {
        return barcodes
    }

    fun connect(readInterface: ReadInterface) {
        close()
        // A null from openDevice leaves the service with no connection and no reader thread.
        val connection = usbManager.openDevice(readInterface.device) ?: return
        connection.claimInterface(readInterface.usbInterface, true)
        val request = UsbRequest()
        request.initialize(connection, readInterface.endpoint)
        this.connection = connection
        thread {
            val buffer = ByteBuffer.allocate(readInterface.endpoint.maxPacketSize)
            var text = ""
            // The loop runs until queue fails or requestWait returns null.
            while (request.queue(buffer) && connection.requestWait() != null) {
                // The last split piece has no line end yet, so it is kept in text for the next
                // read: reads "12" then "3\r\n" give pieces "123", "", "", emitting only "123".
                val lines = (text + String(buffer.array(), 0, buffer.position())).split('\r', '\n')
                lines.dropLast(1).filter { it.isNotEmpty() }.forEach(barcodes::onNext)
                text = lines.last()
                buffer.clear()
            }
        }
    }

    fun close() {
        connection?.close()
        connection = null
    }
}
