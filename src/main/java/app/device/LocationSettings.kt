/*
 * Reports through the callback whether location can be used. When the GPS provider is off, it asks
 * the Play Services settings client instead. Settings that already meet a default request give
 * true. A resolvable failure starts the system dialog, whose result goes to the activity under
 * requestCode, and the callback is not called on that path.
 */
package app.device

import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.location.LocationManager
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest

object LocationSettings {

    fun checkAndResolve(context: Activity, requestCode: Int, callback: (Boolean) -> Unit) {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS already on: no settings check is needed.
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            callback.invoke(true)
        } else {
            val request = LocationRequest.create()
            val builder = LocationSettingsRequest.Builder()
                    .addLocationRequest(request)
                    .build()

            val task = LocationServices.getSettingsClient(context).checkLocationSettings(builder)
            // Listeners bound to the activity are removed when it stops, so no callback fires
            // after that.
            task.addOnSuccessListener(context) { callback.invoke(true) }.addOnFailureListener(context) { e ->
                if (e is ResolvableApiException) {
                    try {
                        // The user's choice comes back through the activity's onActivityResult
                        // with requestCode; the callback is not invoked here.
                        e.startResolutionForResult(context, requestCode)
                    } catch (ignored: IntentSender.SendIntentException) {

                    }
                }
            }
        }
    }

}
