// Stand-in for Google Play services location (needs Play services on a device): the last known
// location and the location-settings check, answered from Android's own LocationManager.
package com.google.android.gms.location

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Result
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task

object LocationServices {
    val API = Api("LocationServices.API")

    val SettingsApi: SettingsApi = LocalSettingsApi

    fun getFusedLocationProviderClient(activity: Activity) = FusedLocationProviderClient(activity)
}

class FusedLocationProviderClient internal constructor(activity: Activity) {
    private val context: Context = activity.applicationContext ?: activity
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * A new task each time, completed on the main thread with the newest of the GPS, network and
     * passive providers' last known locations, or null when none has one. Without location
     * permission the task fails with the SecurityException.
     */
    val lastLocation: Task<Location>
        get() {
            val task = Task<Location>()
            mainHandler.post {
                try {
                    task.setResult(newestLastKnownLocation())
                } catch (e: SecurityException) {
                    task.setException(e)
                }
            }
            return task
        }

    private fun newestLastKnownLocation(): Location? {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return null
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
        return providers.mapNotNull { provider ->
            try {
                manager.getLastKnownLocation(provider)
            } catch (e: IllegalArgumentException) {
                null // the device has no such provider
            }
        }.maxByOrNull { it.time }
    }
}

class LocationRequest private constructor() {
    var priority: Int = PRIORITY_BALANCED_POWER_ACCURACY
    var interval: Long = 60 * 60 * 1000L
    var fastestInterval: Long = 10 * 60 * 1000L

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102

        fun create() = LocationRequest()
    }
}

class LocationSettingsRequest private constructor(
        val locationRequests: List<LocationRequest>,
        val alwaysShow: Boolean
) {
    class Builder {
        private val requests = ArrayList<LocationRequest>()
        private var alwaysShow = false

        fun addLocationRequest(request: LocationRequest): Builder {
            requests.add(request)
            return this
        }

        fun setAlwaysShow(show: Boolean): Builder {
            alwaysShow = show
            return this
        }

        fun build() = LocationSettingsRequest(ArrayList(requests), alwaysShow)
    }
}

object LocationSettingsStatusCodes {
    const val SUCCESS = 0
    const val RESOLUTION_REQUIRED = 6
}

class LocationSettingsResult(override val status: Status) : Result

interface SettingsApi {
    fun checkLocationSettings(client: GoogleApiClient?, request: LocationSettingsRequest): PendingResult<LocationSettingsResult>
}

/**
 * A high-accuracy request needs the GPS provider on; any other request needs GPS or network.
 * When that is not met the status is RESOLUTION_REQUIRED, resolved by the location settings screen.
 */
private object LocalSettingsApi : SettingsApi {
    override fun checkLocationSettings(client: GoogleApiClient?, request: LocationSettingsRequest): PendingResult<LocationSettingsResult> {
        val context = requireNotNull(client) { "checkLocationSettings needs a GoogleApiClient" }.context
        return PendingResult { LocationSettingsResult(settingsStatus(context, request)) }
    }

    private fun settingsStatus(context: Context, request: LocationSettingsRequest): Status {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        val gps = manager?.isProviderEnabled(LocationManager.GPS_PROVIDER) ?: false
        val network = manager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ?: false
        val needsGps = request.locationRequests.any { it.priority == LocationRequest.PRIORITY_HIGH_ACCURACY }
        val satisfied = if (needsGps) gps else gps || network
        return if (satisfied) {
            Status(LocationSettingsStatusCodes.SUCCESS)
        } else {
            Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }
    }
}
