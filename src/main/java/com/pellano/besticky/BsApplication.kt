/*
 * Application class that runs once per process: it publishes itself through the companion, builds
 * the three Realm configurations, passes the user id from Utilities.uuid to crash reporting,
 * analytics, subscription and attribution services, and sizes an in-memory bitmap cache. The
 * companion values only exist after onCreate has run. AppsFlyer conversion data flows into
 * Qonversion attribution, while remote config results and premium-state changes flow into Analytic
 * user properties. The memory callbacks empty the mask cache.
 */
package com.pellano.besticky

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache

import androidx.emoji.bundled.BundledEmojiCompatConfig
import androidx.emoji.text.EmojiCompat
import androidx.multidex.MultiDexApplication

import com.amplitude.api.Amplitude
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.pellano.besticky.analytic.Analytic
import com.pellano.besticky.billing.BillingManager
import com.pellano.besticky.billing.OnPremiumStateListener
import com.pellano.besticky.database.migration.DefaultDbMigration
import com.pellano.besticky.database.migration.PreparedDbMigration
import com.pellano.besticky.database.migration.StickerDbMigration
import com.pellano.besticky.database.modules.DefaultDBModule
import com.pellano.besticky.database.modules.StickerDBModule
import com.pellano.besticky.remote_config.RCDefaults
import com.pellano.besticky.utilities.NetworkStateManager
import com.pellano.besticky.utilities.Utilities
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.qonversion.android.sdk.Qonversion
import com.qonversion.android.sdk.QonversionConfig
import com.qonversion.android.sdk.dto.QAttributionProvider
import com.qonversion.android.sdk.dto.QLaunchMode
import com.qonversion.android.sdk.dto.QUserProperty

import io.realm.Realm
import io.realm.RealmConfiguration

import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class BsApplication : MultiDexApplication() {

    /**
     * Single background thread, so submitted tasks run one at a time in submission order.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Starts with capacity 1 and is replaced in onCreate by a cache sized from the device memory
     * class; until then the default sizeOf of 1 per entry keeps a single bitmap.
     */
    @JvmField var cacheMasks = LruCache<String, Bitmap>(1)

    companion object {
        // Assigned at the start of onCreate; reading it, or calling context(), before that throws
        // UninitializedPropertyAccessException.
        @Volatile
        @JvmStatic
        lateinit var instance: BsApplication

        // Not the default configuration, so callers must open this file with
        // Realm.getInstance(configPrepared).
        @Volatile
        @JvmStatic
        lateinit var configPrepared: RealmConfiguration

        @Volatile
        @JvmStatic
        lateinit var configStickers: RealmConfiguration

        @JvmStatic
        fun context(): Context = instance.applicationContext
    }

    override fun onCreate() {
        super.onCreate()
        // Set first so that the callbacks registered below, which read instance and context(),
        // find it assigned.
        instance = this

        NetworkStateManager.init(this)

        // Utilities.uuid supplies the user id passed to each analytics and attribution service set
        // up below.
        val uuid = Utilities.uuid(this)
        FirebaseCrashlytics.getInstance().setUserId(uuid)

        // Regular database
        Realm.init(this)
        // Realm.init must run before any RealmConfiguration.Builder is used. All three configs
        // share schema version 16, so raising one requires its migration class to handle the new
        // step.
        Realm.setDefaultConfiguration(
            RealmConfiguration.Builder()
                .schemaVersion(16)
                .addModule(DefaultDBModule())
                .migration(DefaultDbMigration())
                .build()
        )

        // Prepared sticker database
        configPrepared = RealmConfiguration.Builder()
            .name("prepared.realm")
            .schemaVersion(16)
            .addModule(DefaultDBModule())
            .migration(PreparedDbMigration())
            .build()

        // Separate file with its own module and migration, so sticker schema changes migrate
        // independently of the other two files.
        configStickers = RealmConfiguration.Builder()
            .name("stickers.realm")
            .schemaVersion(16)
            .addModule(StickerDBModule())
            .migration(StickerDbMigration())
            .build()

        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        mFirebaseAnalytics.setUserId(uuid)
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true)

        // Subscription check service QONVERSIOn
        Qonversion.initialize(
            QonversionConfig.Builder(
                this, "YOUR_QONVERSION_PROJECT_KEY",
                QLaunchMode.Analytics
            ).build()
        )
        Qonversion.shared.setProperty(QUserProperty.CustomUserId, Utilities.uuid(this))
        Qonversion.shared.syncHistoricalData()

        AppEventsLogger.activateApp(this)
        AppEventsLogger.setUserID(Utilities.uuid(this))

        // Amplitude
        Amplitude.getInstance()
            .initialize(this, "YOUR_AMPLITUDE_API_KEY")
            .useAdvertisingIdForDeviceId()
            .setUserId(Utilities.uuid(this))
            .enableForegroundTracking(this)

        val appsFlyer = AppsFlyerLib.getInstance()
        appsFlyer.init("YOUR_APPSFLYER_DEV_KEY",
            object : AppsFlyerConversionListener {
                // Links the AppsFlyer id to Qonversion, falling back to the app uuid when
                // getAppsFlyerUID returns null, then hands the raw conversion data to Qonversion
                // as AppsFlyer attribution.
                override fun onConversionDataSuccess(conversionData: Map<String, Any>) {
                    Qonversion.shared.setProperty(
                        QUserProperty.AppsFlyerUserId,
                        AppsFlyerLib.getInstance().getAppsFlyerUID(instance) ?: Utilities.uuid(
                            instance
                        )
                    )
                    Qonversion.shared.attribution(conversionData, QAttributionProvider.AppsFlyer)
                }

                override fun onConversionDataFail(errorMessage: String) {
                }

                override fun onAppOpenAttribution(conversionData: Map<String, String>) {
                }

                override fun onAttributionFailure(errorMessage: String) {
                }
            },
            this
        )
        appsFlyer.setCustomerUserId(Utilities.uuid(this))
        appsFlyer.setCollectIMEI(false)
        appsFlyer.start(this)

        // Fetches the messaging token asynchronously; only a successful, non-null result is
        // registered with AppsFlyer as the uninstall token, and failures are ignored.
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener {
                if (it.isSuccessful) {
                    val token = it.result
                    if (token != null) {
                        AppsFlyerLib.getInstance().updateServerUninstallToken(
                            instance, token
                        )
                    }
                }
            }

        // Remote Config
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // Fetches happen at most once per hour; within that window fetchAndActivate activates
        // cached values instead of using the network.
        val config = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600)
            .build()
        remoteConfig.setConfigSettingsAsync(config)
        remoteConfig.setDefaultsAsync(RCDefaults.defaults)
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // Runs only after a successful fetch-and-activate and records the active
                    // experiment_name value as the Experiment property.
                    Analytic.setUserProperty(
                        context(),
                        "Experiment", FirebaseRemoteConfig.getInstance().getString("experiment_name")
                    )
                }
            }
        Analytic.setUserProperty(context(), "userCountry", Locale.getDefault().country)

        // Premium listener
        BillingManager.addPremiumStateListener(object : OnPremiumStateListener {
            // Each premium change, whatever its PaymentType, sets isVip to the new flag.
            override fun onPremiumStateChanged(paymentType: PaymentType, value: Boolean) {
                Analytic.setUserProperty(context(), "isVip", value)
            }
        })

        EmojiCompat.init(BundledEmojiCompatConfig(this))

        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        //Setting the fixed LRU cache size to 1/8th memory capacity of the application
        val maxImageMemory: Int = (am.memoryClass * 1024) / 8
        cacheMasks = object : LruCache<String, Bitmap>(maxImageMemory) {
            // Entries are weighed in kilobytes to match that budget; a 1000x1000 ARGB_8888 bitmap
            // counts 4000000 / 1024 = 3906 KB.
            override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
        }
    }

    override fun onLowMemory() {
        cacheMasks.evictAll()
        super.onLowMemory()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Levels at or above TRIM_MEMORY_BACKGROUND, including MODERATE and COMPLETE, empty the
        // whole cache; the running and UI_HIDDEN levels are lower and keep it.
        when {
            level >= TRIM_MEMORY_MODERATE -> cacheMasks.evictAll()
            level >= TRIM_MEMORY_BACKGROUND -> cacheMasks.evictAll()
        }
    }

}
