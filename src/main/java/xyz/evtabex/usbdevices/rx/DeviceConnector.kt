package xyz.evtabex.usbdevices.rx

import android.content.Context
import android.hardware.usb.UsbDevice

/**
 * A [BaseDeviceConnector] that doesn't require the USB permission.
 */
class DeviceConnector<M>(
        context: Context,
        filterResId: Int,
        mapping: (UsbDevice) -> M): BaseDeviceConnector<M>(context, filterResId, mapping, false) {

}
