package dk.dallaza.rko.util

import android.content.Context
import android.net.ConnectivityManager

/**
 * Tells whether the device has a network connection, from the ConnectivityManager.
 */
object NetworkHelper {
  /**
   * Calling isNetworkAvailable before init throws UninitializedPropertyAccessException.
   */
  private lateinit var connectivityManager: ConnectivityManager

  /**
   * Run really early in the lifecycle
   */
  fun init(context: Context) {
    connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
  }

  /**
   * With no active network the result is false, so isOffline is true.
   */
  @Suppress("DEPRECATION")
  fun isNetworkAvailable(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true

  fun isOffline(): Boolean = !isNetworkAvailable()
}
