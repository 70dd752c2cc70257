// Stand-in for Google Play services common (needs Play services on a device): the outcome of a
// failed connection, as handed to GoogleApiClient.OnConnectionFailedListener.
package com.google.android.gms.common

class ConnectionResult(val errorCode: Int)
