package dk.dallaza.rko.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Tells whether the device has a network connection, from the ConnectivityManager.
 */
object NetworkHelper {
  private lateinit var connectivityManager: ConnectivityManager

  /**
   * Run really early in the lifecycle
   */
  fun init(context: Context) {
    connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
  }

  fun isNetworkAvailable(): Boolean {
    val network = connectivityManager.activeNetwork ?: return false
    val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
  }

  fun isOffline(): Boolean = !isNetworkAvailable()
}
