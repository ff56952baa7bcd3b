/*
 * Builds a Flowable that checks the attached devices when subscribed and again on every attach or
 * detach broadcast, matching each against vendor and product ids read from an XML resource.
 * distinctUntilChanged drops repeated results before mapping is applied, so subscribers see only
 * changes.
 */
package xyz.evtabex.usbdevices.rx

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import org.xmlpull.v1.XmlPullParser
import xyz.evtabex.utils.optional.Optional

/**
 * Emits the first attached USB device that the filter resource lists, mapped, or empty; with
 * requirePermission, a device counts only while the app holds its permission.
 */
open class BaseDeviceConnector<M>(
        private val context: Context,
        private val filterResId: Int,
        private val mapping: (UsbDevice) -> M,
        private val requirePermission: Boolean) {

    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    fun observe(): Flowable<Optional<M>> {
        return Flowable.create<Optional<UsbDevice>>({ emitter ->
            fun emitDevice() = emitter.onNext(Optional.ofNullable(usbManager.deviceList.values.firstOrNull {
                isListed(it) && (!requirePermission || usbManager.hasPermission(it))
            }))
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) = emitDevice()
            }
            val filter = IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            context.registerReceiver(receiver, filter)
            // Unregistering on cancel stops the receiver from outliving the subscription.
            emitter.setCancellable { context.unregisterReceiver(receiver) }
            emitDevice()
        }, BackpressureStrategy.LATEST)
                .distinctUntilChanged()
                .map { it.map(mapping) }
    }

    /**
     * The resource is parsed again on every call. An entry matches when its decimal vendor-id
     * equals the device's, and a missing product-id matches any product: vendor-id 1234 alone
     * matches vendor 1234 with every product id.
     */
    private fun isListed(device: UsbDevice) = context.resources.getXml(filterResId).use { parser ->
        generateSequence { parser.next().takeIf { it != XmlPullParser.END_DOCUMENT } }.any {
            parser.getAttributeValue(null, "vendor-id")?.toInt() == device.vendorId
                    && (parser.getAttributeValue(null, "product-id")?.toInt() ?: device.productId) == device.productId
        }
    }
}
