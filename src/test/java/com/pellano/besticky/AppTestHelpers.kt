package com.pellano.besticky

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.preference.PreferenceManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.pellano.besticky.billing.BillingManager
import com.pellano.besticky.utilities.Utilities
import io.realm.Realm
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.content.ContentServer
import java.io.File
import java.time.Duration

/** Runs the main looper, and lets the app's worker threads run, until cond holds (60 s at most). */
fun waitUntil(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!cond()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }
}

/** The Realm stand-in's stores live as long as the test process: each test starts them empty. */
fun emptyStores() {
    for (realm in listOf(Realm.getDefaultInstance(), Realm.getInstance(BsApplication.configPrepared),
            Realm.getInstance(BsApplication.configStickers))) {
        realm.use { it.beginTransaction(); it.deleteAll(); it.commitTransaction() }
    }
}

/** BillingManager outlives a test: with the saved purchase gone it reads the user unpaid again. */
fun forgetPremium() {
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit()
    BillingManager.onPurchasesUpdated(
        BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), mutableListOf())
}

/** The content server stand-in, with the app pointed at it. */
fun startContentServer(): ContentServer =
    ContentServer.start(File("stubs/content"), 0).also { Utilities.setUrl(it.baseUrl) }

/** The next activity the app started, built and resumed as Android would. */
fun <T : Activity> startNext(type: Class<T>): T {
    var next: Intent? = null
    waitUntil("${type.simpleName} to be started") {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        if (intent?.component?.className == type.name) next = intent
        next != null
    }
    return Robolectric.buildActivity(type, next).setup().get()
}

/**
 * BaseDialogFragment drops a dialog shown within a second of the last one; Robolectric's clock
 * starts again for each test while that static remembers the last test's time.
 */
fun allowDialogs() {
    com.pellano.besticky.ui.dialogs.BaseDialogFragment::class.java.getDeclaredField("startTime")
        .apply { isAccessible = true }.setLong(null, 0L)
}
