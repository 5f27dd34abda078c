/*
 * Keeps one process-wide flag saying whether the device is online and notifies registered
 * listeners when it changes. init must be called with the application: below Android N it
 * registers a connectivity broadcast receiver, and from N on it registers this object as the
 * default network callback; either way it then reads the current state into isOnline. The system
 * callbacks update isOnline at once and then post listener notification to the main thread,
 * holding lockObj, which addCallback and removeCallback also hold. isOnline is volatile so any
 * thread can read it.
 */
package com.pellano.besticky.utilities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresApi
import com.pellano.besticky.BsApplication
import java.util.HashSet

object NetworkStateManager : ConnectivityManager.NetworkCallback() {
    /**
     * Guarded by lockObj; being a set, adding the same listener twice keeps a single entry.
     */
    private val listeners: HashSet<OnNetworkStateCallback> = HashSet()
    private val lockObj = Any()

    @Volatile
    var isOnline = false
        private set
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Registered only below Android N; onReceive runs on the main thread, so it notifies listeners
     * directly without posting.
     */
    private val mConnectivityStatusReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        override fun onReceive(context: Context, intent: Intent) {
            val connected = isNetworkConnected(context)
            isOnline = connected
            if (isOnline) {
                for (ls in listeners) ls.onNetworkConnected()
            } else {
                for (ls in listeners) ls.onNetworkLost()
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    fun init(application: BsApplication) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            application.applicationContext.registerReceiver(mConnectivityStatusReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
        } else {
            val connectivityManager =
                application.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.registerDefaultNetworkCallback(this)
        }
        // Reads the active network now so isOnline has a value without waiting for a callback or
        // broadcast.
        isOnline = isNetworkConnected(application.applicationContext)
    }

    fun addCallback(callback: OnNetworkStateCallback?) {
        if (callback == null) return
        synchronized(lockObj) { listeners.add(callback) }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    override fun onCapabilitiesChanged(
        network: Network, capabilities: NetworkCapabilities
    ) {
        // Only connections are reported here; losses come through onLost.
        isOnline = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The posted block reads isOnline when it runs, not when the callback fired, so if onLost
        // ran in between no connected notice is sent.
        uiHandler.post {
            if (isOnline) {
                synchronized(lockObj) { for (ls in listeners) ls.onNetworkConnected() }
            }
        }
    }

    override fun onLost(network: Network) {
        isOnline = false
        // Posting keeps every listener call from this path on the main thread.
        uiHandler.post {
            synchronized(lockObj) { for (ls in listeners) ls.onNetworkLost() }
        }
    }

    fun removeCallback(callback: OnNetworkStateCallback?) {
        if (callback == null) return
        synchronized(lockObj) { listeners.remove(callback) }
    }

    @Suppress("unused")
    fun updateState() {
        uiHandler.post {
            synchronized(lockObj) {
                if (isOnline) {
                    for (ls in listeners) ls.onNetworkConnected()
                } else {
                    for (ls in listeners) ls.onNetworkLost()
                }
            }
        }
    }

    interface OnNetworkStateCallback {
        fun onNetworkConnected()
        fun onNetworkLost()
    }
}

/**
 * Whether the active network is connected now.
 */
fun isNetworkConnected(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // activeNetworkInfo is null when there is no active network, which gives false.
    return connectivityManager.activeNetworkInfo?.isConnected == true
}
