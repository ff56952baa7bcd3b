package xyz.evtabex.usbdevices.barcodescanner

import android.content.Context
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import ru.butik.barcodescanner.R
import timber.log.Timber
import xyz.evtabex.usbdevices.rx.DeviceConnector

object BarcodeScanner {
    /**
     * Reading this before init throws UninitializedPropertyAccessException.
     */
    lateinit var service: BarcodeScannerService
    private lateinit var connector: DeviceConnector<ReadInterface>

    private var deviceAttachedDisposable: Disposable? = null

    fun init(context: Context) {
        connector = DeviceConnector(context, R.xml.scanner_filter, ::ReadInterface)
        service = BarcodeScannerService(context)

        // Disposing the previous subscription keeps a repeated init from leaving two observers
        // driving the service.
        deviceAttachedDisposable?.dispose()
        // Connect and close run on the io scheduler, not on the caller's thread.
        deviceAttachedDisposable = connector.observe()
                .observeOn(Schedulers.io())
                .subscribe {
                    Timber.d("Device ${if (it.isPresent()) "connected" else "not connected"}")
                    if (it.isPresent()) {
                        service.connect(it.get())
                    } else {
                        service.close()
                    }
                }
    }
}
