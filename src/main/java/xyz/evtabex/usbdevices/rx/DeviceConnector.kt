package xyz.evtabex.usbdevices.rx

import android.content.Context
import android.hardware.usb.UsbDevice

/**
 * Passes false as the base's fourth argument; adds no members.
 */
class DeviceConnector<M>(
        context: Context,
        filterResId: Int,
        mapping: (UsbDevice) -> M): BaseDeviceConnector<M>(context, filterResId, mapping, false) {

}
