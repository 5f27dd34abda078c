/*
 * Holds the splash screen until six startup steps have each set their completion flag: GDPR
 * consent, the templates, prepared and sticker databases, a two-second minimum timer, and a usable
 * billing state. Each step's callback, listener or broadcast sets its own flag and then calls
 * startMainActivity, which leaves only when every flag is true and the main screen has not yet
 * been opened. The flags and the Handler are shared by all these paths, and every posted task runs
 * on the main thread. On leaving, it opens the main screen, with the shop screen stacked on top
 * when the walkthrough or remote config calls for it.
 */
package com.pellano.besticky.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.pellano.besticky.BsApplication
import com.pellano.besticky.R
import com.pellano.besticky.analytic.Analytic
import com.pellano.besticky.billing.BillingManager
import com.pellano.besticky.billing.BillingState
import com.pellano.besticky.billing.OnStateChangeListener
import com.pellano.besticky.database.data.PackPrepared
import com.pellano.besticky.database.data.stickerdb.StickerImagePack
import com.pellano.besticky.loader.DataLoader
import com.pellano.besticky.loader.TaskCallback
import com.pellano.besticky.managers.AppManager
import com.pellano.besticky.remote_config.RConfigManager
import com.pellano.besticky.ui.dialogs.GDPRFragment
import com.pellano.besticky.ui.dialogs.OnSuccessfulGDPRListener
import com.pellano.besticky.ui.screen_main.MainActivity
import com.pellano.besticky.ui.shop.ShopActivity
import com.pellano.besticky.utilities.GdprUtilities
import com.pellano.besticky.utilities.NetworkStateManager
import com.pellano.besticky.utilities.PrefUtils
import com.pellano.besticky.utilities.Utilities
import io.realm.Realm
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Receives onConfirmGDPR through OnSuccessfulGDPRListener, and billing state changes while it is
 * registered with BillingManager between onStart and onStop.
 */
class SplashActivity : AppCompatActivity(), OnSuccessfulGDPRListener, OnStateChangeListener {
    /**
     * The six step flags are each set only by their own step, and startMainActivity needs all of
     * them to be true.
     */
    var endGDPR = false
    var endInitTdb = false
    var endInitPdb = false
    var endTimer = false
    var endShop = false
    var endInitStickerdb = false
    // Set once the main screen is opened, so a late step or broadcast cannot open it again.
    var mainStarted = false

    /**
     * Runs on the main looper, so posted tasks run on the UI thread in the order they were posted;
     * onDestroy clears it.
     */
    val uiHandler = Handler(Looper.getMainLooper())

    lateinit var progressBar: ProgressBar

    /**
     * This is the only load callback that drives the progress bar; the prepared and sticker
     * callbacks ignore progress.
     */
    val initTemplatesTaskCallback: TaskCallback = object : TaskCallback {
        override fun onShowProgress() {
            progressBar.visibility = View.VISIBLE
            progressBar.progress = 0
        }

        override fun onProgress(percents: Int) {
            progressBar.progress = percents
        }

        override fun onSuccess() {
            endInitTdb = true
            startMainActivity()
        }

        // ::onSuccess is this object's own onSuccess, so a recoverable error still sets endInitTdb
        // and tries to start.
        override fun onError(isUnrecoverableError: Boolean) = onInitError(isUnrecoverableError, ::onSuccess)

        override fun onHideProgress() {
            progressBar.visibility = View.GONE
        }
    }

    val initStickerTaskCallback: TaskCallback = object : TaskCallback {
        override fun onShowProgress() {
        }

        override fun onProgress(percents: Int) {
        }

        override fun onSuccess() {
            endInitStickerdb = true
            startMainActivity()
        }

        override fun onError(isUnrecoverableError: Boolean) {
            Log.e("TAG", "STICKER ERROR")
            onInitError(isUnrecoverableError, ::onSuccess)
        }

        override fun onHideProgress() {
        }
    }

    val initPreparedTaskCallback: TaskCallback = object : TaskCallback {
        override fun onShowProgress() {
        }

        override fun onProgress(percents: Int) {
        }

        override fun onSuccess() {
            endInitPdb = true
            startMainActivity()
        }

        override fun onError(isUnrecoverableError: Boolean) = onInitError(isUnrecoverableError, ::onSuccess)

        override fun onHideProgress() {
        }
    }

    // A load step's error: a recoverable one is treated as success, so startup goes on with
    // whatever data is already stored; an unrecoverable one shows the error dialog.
    fun onInitError(isUnrecoverableError: Boolean, onSuccess: () -> Unit) {
        // Once the activity is going away, a late loader error neither shows a dialog nor marks a
        // step done.
        if (isDestroyed || isFinishing) return
        if (isUnrecoverableError) {
            // Closing the dialog finishes the splash, so startup stops after an unrecoverable
            // error.
            Utilities.showErrorDialog(
                this,
                R.string.spash_screen_dialog_error_message
            ) { _: DialogInterface?, _: Int -> finish() }
        } else onSuccess()
    }

    /**
     * Called from onCreate and again after a server is picked in showSelectUrlAlert; each call
     * re-posts the GDPR check and restarts all three loaders.
     */
    fun init() {
        uiHandler.post(gdprTask)

        if (NetworkStateManager.isOnline) {
            // The true call with no callback loads the local copy first, then the false call runs
            // the network update, and its callback completes the step.
            DataLoader.updateTemplatesDb(true, null)
            DataLoader.updateTemplatesDb(false, initTemplatesTaskCallback)

            // The local seed runs only when the database holds no packs; otherwise the stored
            // packs are kept and only the network update runs.
            if (isEmptyPreparedDb())
                DataLoader.updatePreparedDb(true, null)
            DataLoader.updatePreparedDb(false, initPreparedTaskCallback)

            if (isEmptyStickerDatabase())
                DataLoader.updateStickerDb(true, null)
            DataLoader.updateStickerDb(false, initStickerTaskCallback)


        } else {
            // Offline: only local data can be loaded, non-empty databases count as done
            DataLoader.updateTemplatesDb(true, initTemplatesTaskCallback)

            // An empty database is loaded locally with the callback attached; a non-empty one
            // counts as done at once.
            if (isEmptyPreparedDb())
                DataLoader.updatePreparedDb(true, initPreparedTaskCallback)
            else initPreparedTaskCallback.onSuccess()

            if (isEmptyStickerDatabase())
                DataLoader.updateStickerDb(true, initStickerTaskCallback)
            else initStickerTaskCallback.onSuccess()
        }
    }


    /**
     * realm.use closes the Realm instance even if the query throws.
     */
    fun isEmptyPreparedDb(): Boolean {
        val realm = Realm.getInstance(BsApplication.configPrepared)
        return realm.use {
            realm.where(PackPrepared::class.java).findAll().isEmpty()
        }
    }

    fun isEmptyStickerDatabase(): Boolean {
        val realm = Realm.getInstance(BsApplication.configStickers)
        return realm.use { realm.where(StickerImagePack::class.java).findAll().isEmpty() }
    }

    /**
     * Posted with a 2000 ms delay in onCreate, so the main screen cannot open earlier even when
     * every other step is already done.
     */
    val timerTask = {
        endTimer = true
        startMainActivity()
    }


    /**
     * When consent is needed it only shows the dialog, and the step stays open until
     * onConfirmGDPR.
     */
    val gdprTask = {
        if (GdprUtilities.isNeedShow(BsApplication.context())) {
            GDPRFragment.showDialog(supportFragmentManager)
        } else {
            endGDPR = true
            startMainActivity()
        }
    }

    override fun onBillingStateChanged(state: Int) {
        if (endShop) return
        // Not initialised and preparing do not complete this step. The endShop guard makes only
        // the first qualifying state count.
        if (state != BillingState.STATE_NOT_INITIALISED && state != BillingState.STATE_PREPARING) {
            endShop = true
            startMainActivity()
        }
    }


    /**
     * Completes the GDPR step once the user has given consent in the dialog.
     */
    override fun onConfirmGDPR() {
        endGDPR = true
        startMainActivity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // The flags are cleared on every creation, so a recreated splash must finish all steps
        // again.
        endGDPR = false
        endInitTdb = false
        endInitPdb = false
        endTimer = false
        endShop = false

        endInitStickerdb = false

        progressBar = findViewById(R.id.progress_bar)

        // Posted rather than run inline, so the session start and loaders run after onCreate
        // returns and before the first-start analytics task.
        uiHandler.post {
            AppManager.onStartSession(
                BsApplication.context()
            )
            init()
        }

        uiHandler.post {
            val context: Context = BsApplication.context()

            // The flag is reset first, so this block runs only on the first launch; the date is
            // formatted with Locale.US so its digits do not depend on the device locale.
            if (PrefUtils.isFirstStart(context)) {
                PrefUtils.resetFirstStart(context)
                val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.US)
                val date = dateFormat.format(Date(System.currentTimeMillis()))
                Analytic.setOnceUserProperty(context, "firstOpen", date)
                Analytic.updateCountStickerPack(context)

                Analytic.setUserProperty(this, "countSharePack", 0)
                Analytic.setUserProperty(this, "countShareStiker", 0)
                Analytic.EventBuilder("First_open").send(context)
            }
        }

        // A launch from a push reports its push_title as the source; a null or empty value reports
        // "packListApp".
        val sourceTag: String? = intent.getStringExtra("push_title")
        val source =
            if (sourceTag == null || sourceTag.isEmpty()) "packListApp" else sourceTag
        Analytic.EventBuilder("launch_app").set("source", source).send(this)

        uiHandler.postDelayed(timerTask, 2000)
    }


    override fun onStart() {
        super.onStart()

        // Inside with, this means BillingManager, so the activity has to be named as
        // this@SplashActivity.
        with(BillingManager) {
            addStateListener(this@SplashActivity)
            updateState()
        }

        // One receiver is registered for four actions. The single unregisterReceiver in onStop
        // removes all four registrations.
        // The loaders are this app's own, so the receiver is not exported (required on SDK 34+).
        registerOwnReceiver(IntentFilter("SUCCESS_LOCAL"))
        registerOwnReceiver(IntentFilter("SUCCESS_LOCAL_STICKER"))
        registerOwnReceiver(IntentFilter("SUCCESS_NET"))
        registerOwnReceiver(IntentFilter("SUCCESS_NET_STICKER"))
    }

    /**
     * The overload that takes export flags exists from API 33 (TIRAMISU), so older versions use
     * the two-argument call.
     */
    private fun registerOwnReceiver(filter: IntentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else registerReceiver(receiver, filter)
    }

    /**
     * Mirrors onStart, so no billing callback or broadcast reaches a stopped splash.
     */
    override fun onStop() {
        BillingManager.removeStateListener(this)
        unregisterReceiver(receiver)
        super.onStop()
    }

    override fun onDestroy() {
        // Drops every pending post, including the timer and GDPR tasks, so none of them runs
        // against a destroyed activity.
        uiHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Pairs the local and network success broadcasts for each database; when both have arrived,
     * the step is marked done and both flags are cleared.
     */
    inner class MyBroadcastReceiver : BroadcastReceiver() {
        var hasLocal = false
        var hasNet = false

        var hasLocalStickers = false
        var hasNetStickers = false

        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "SUCCESS_LOCAL") hasLocal = true
            if (intent.action == "SUCCESS_NET") hasNet = true

            if (intent.action == "SUCCESS_LOCAL_STICKER") hasLocalStickers = true
            if (intent.action == "SUCCESS_NET_STICKER") hasNetStickers = true

            // Sets endInitPdb without calling startMainActivity, so the main screen opens at the
            // next step that calls it.
            if (hasLocal && hasNet) {
                endInitPdb = true
                hasLocal = false
                hasNet = false
            }
            // Offline there is no network update to wait for
            if (hasLocalStickers && !NetworkStateManager.isOnline) {
                endInitStickerdb = true
                hasLocalStickers = false
                hasNetStickers = false
                startMainActivity()
                return
            }

            // Online, the step needs both broadcasts; for example, SUCCESS_LOCAL_STICKER followed
            // by SUCCESS_NET_STICKER completes it on the second broadcast, in either order.
            if (hasLocalStickers && hasNetStickers) {
                endInitStickerdb = true
                hasLocalStickers = false
                hasNetStickers = false
                startMainActivity()
                return
            }
        }
    }

    /**
     * A single instance backs all four registrations in onStart.
     */
    val receiver: MyBroadcastReceiver = MyBroadcastReceiver()


    // Lets the content server be chosen, then restarts initialization
    fun showSelectUrlAlert() {
        // The dialog cannot be cancelled, so a server must be picked; positions 0 to 2 map to the
        // first three entries, and any other position gets the last URL.
        val alert = AlertDialog.Builder(this, R.style.AlertDialogTheme)
        alert.setTitle("Select URL")
        alert.setCancelable(false)
        val items = arrayOf<CharSequence>("develop",
            "qa",
            "content",
            "production")
        alert.setItems(items) { _, position ->
            var url: String
            url = when (position) {
                0 -> "https://staging.example/dev/"
                1 -> "https://staging.example/ios/qa/"
                2 -> "https://staging.example/ios/content/"
                else -> "https://assets.example/"
            }
            // The URL is applied for this run and also saved in preferences before initialization
            // restarts.
            Utilities.setUrl(url)
            PrefUtils.setDebugURL(BsApplication.context(), url)
            init()
        }
        alert.show()
    }

    // Opens the main screen only once every startup step has finished
    fun startMainActivity() {
        Log.v("TAG", "SET endGDPR" + endGDPR)
        Log.v("TAG", "SET endInitTdb" + endInitTdb)
        Log.v("TAG", "SET endInitPdb" + endInitPdb)
        Log.v("TAG", "SET endTimer" + endTimer)
        Log.v("TAG", "SET endShop" + endShop)
        Log.v("TAG", "SET endInitStickerdb" + endInitStickerdb)


        // mainStarted, isFinishing and isDestroyed stop a second launch once every flag is true;
        // for example, if the timer fires at two seconds while the GDPR dialog is still open, the
        // later onConfirmGDPR opens the screen.
        if (endGDPR && endInitTdb && endInitPdb && endTimer && endShop && endInitStickerdb && !mainStarted && !isFinishing && !isDestroyed) {
            mainStarted = true
            if (PrefUtils.isNeedShowWT(BsApplication.context())) {

                // startActivities places MainActivity under ShopActivity in the back stack, so
                // closing the shop returns to the main screen.
                startActivities(
                    arrayOf(
                        Intent(this, MainActivity::class.java),
                        ShopActivity.createIntent(this, "android_ss_wt", "wt")
                    )
                )
            } else {
                // Premium users skip the shop; other users see it only when remote config enables
                // the "ss_launch_app" key.
                if (BillingManager.isPremium) {
                    startActivity(Intent(this, MainActivity::class.java))
                } else {
                    if (RConfigManager.isShowSSForKey("ss_launch_app")) {
                        startActivities(
                            arrayOf(
                                Intent(this, MainActivity::class.java),
                                ShopActivity.createIntent(
                                    this, "ss_launch_app",
                                    "launch"
                                )
                            )
                        )
                    } else startActivity(Intent(this, MainActivity::class.java))
                }
            }

            // Finishing the splash removes it from the back stack, so Back from the main screen
            // does not return here.
            finish()
        }
    }


}
