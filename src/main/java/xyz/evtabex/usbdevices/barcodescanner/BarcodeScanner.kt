package xyz.evtabex.usbdevices.barcodescanner

import android.content.Context
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import ru.butik.barcodescanner.R
import timber.log.Timber
import xyz.evtabex.usbdevices.rx.BaseDeviceConnector
import xyz.evtabex.usbdevices.rx.DeviceConnector
import xyz.evtabex.utils.optional.Optional

object BarcodeScanner {
    /**
     * Reading this before init throws UninitializedPropertyAccessException.
     */
    lateinit var service: BarcodeScannerService
    private lateinit var connector: BaseDeviceConnector<ReadInterface>

    private var deviceAttachedDisposable: Disposable? = null

    fun init(context: Context) {
        init(context, DeviceConnector(context, R.xml.scanner_filter, ::ReadInterface))
    }

    fun init(context: Context, deviceConnector: BaseDeviceConnector<ReadInterface>) {
        this.connector = deviceConnector
        service = BarcodeScannerService(context)

        // Disposing the previous subscription keeps a repeated init from leaving two observers
        // driving the service.
        // Calling init again disposes the earlier subscription, so device events no longer reach the
        // previous service.
        deviceAttachedDisposable?.dispose()
        // Connect and close run on the io scheduler, not on the caller's thread.
        // connect the service when a device is attached, close it when the device goes away
        deviceAttachedDisposable = this.connector.observe()
                .observeOn(Schedulers.io())
                .subscribe(Consumer<Optional<ReadInterface>> {
                    Timber.d("Device " + if (it.isPresent) "connected" else "not connected")
                    if (it.isPresent) {
                        service.connect(it.get())
                    } else {
                        service.close()
                    }
                })
    }

    /**
     * init must run first; until then reading the lateinit service throws
     * UninitializedPropertyAccessException.
     */
    fun observe(): Flowable<String> {
        return service.observe()
    }
}
