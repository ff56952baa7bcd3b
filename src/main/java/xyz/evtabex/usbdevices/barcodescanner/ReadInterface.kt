/*
 * Picks the device's last interface and that interface's first IN endpoint once, at construction;
 * first throws if there is no IN endpoint.
 */
package xyz.evtabex.usbdevices.barcodescanner

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice

/**
 * What to read from a scanner: its last interface, the data one in serial mode, and its IN endpoint.
 */
class ReadInterface(val device: UsbDevice) {
    val usbInterface = device.getInterface(device.interfaceCount - 1)
    val endpoint = (0 until usbInterface.endpointCount).map(usbInterface::getEndpoint)
            .first { it.direction == UsbConstants.USB_DIR_IN }
}
