/*
 * Shows a full-window, cancelable info dialog with a close button, a version label, a premium row
 * and a RecyclerView list of actions. The view holder reports a tapped row's position through
 * onInfoItemSelected, which maps it to rating, sharing, a support email or a web page. The premium
 * row views are found in onViewCreated and refreshed in onStart, so onViewCreated must run before
 * onStart reads those lateinit fields. They are handed to resetField when the view is destroyed.
 */
package com.pellano.besticky.ui.dialogs

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.pellano.besticky.GiphyActivity
import com.pellano.besticky.R
import com.pellano.besticky.billing.BillingManager
import com.pellano.besticky.ui.shop.ShopActivity
import com.pellano.besticky.utilities.FileUtils
import com.pellano.besticky.utilities.PermissionHelper
import com.pellano.besticky.utilities.resetField
import com.pellano.besticky.utilities.showWebPage
import com.pellano.besticky.utilities.Utilities
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import kotlin.jvm.JvmStatic

/**
 * Tag under which showDialog adds the dialog to the FragmentManager.
 */
const val INFO_DIALOG_FRAGMENT = "info_dialog_fragment"
/**
 * Item ids for onInfoItemSelected, which compares them with the tapped row's adapter position, so
 * the list rows must appear in this order, 0 through 4.
 */
const val RATE_THE_APP = 0
const val SHARE_THE_APP = 1
const val WRITE_TO_US = 2
const val TERMS_OF_USE = 3
const val PRIVACY_POLICY = 4

/**
 * Implements OnInfoItemClickListener so it can pass itself to InfoAdapter as the target for row
 * clicks.
 */
class InfoFragment : BaseDialogFragment(), OnInfoItemClickListener {

    /**
     * Views of the premium row, assigned in onViewCreated and read in onStart; reading them before
     * the view exists throws UninitializedPropertyAccessException.
     */
    lateinit var premiumContainer: ConstraintLayout
    lateinit var premiumIcon: ImageView
    lateinit var premiumText: TextView
    companion object {
        /**
         * Start a dialog
         *
         *  @param fragmentManager is a FragmentManager
         *
         */
        @JvmStatic
        fun showDialog(
            fragmentManager: FragmentManager
        ) {
            val fragment = InfoFragment()
            // Cancelable, so the back button can dismiss the dialog as well as the close button.
            fragment.isCancelable = true
            fragment.showAllowingStateLoss(fragmentManager, INFO_DIALOG_FRAGMENT)
        }

        private fun startGiphy(rootView: View?) {
            GiphyActivity.start(rootView?.context ?: return)
        }
    }

    private fun copyDatabases() {
        val host = activity ?: return
        if (!PermissionHelper.hasWriteStoragePermission(host)) {
            PermissionHelper.requestWriteStoragePermission(host)
            return
        }

        var databaseFile = File(Environment.getExternalStorageDirectory(),"default.realm")
        if (databaseFile.exists()) databaseFile.delete()
        FileUtils.copyFile(File(host.filesDir,"default.realm"), databaseFile)

        databaseFile = File(Environment.getExternalStorageDirectory(),"templates.sqlite")
        if (databaseFile.exists()) databaseFile.delete()
        FileUtils.copyFile(File(host.cacheDir,"templates.sqlite"), databaseFile)

        Toast.makeText(host, "Success", Toast.LENGTH_SHORT).show()
    }

    private fun sendFcmToken() {

        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w("_FCM_token_", "getInstanceId failed", task.exception)
                    return@addOnCompleteListener
                }

                val token = task.result ?: ""

                val text = "Application: ${getString(R.string.app_name)} Android" +
                        "\nDevice: ${Build.MANUFACTURER.capitalize()} ${Build.MODEL}" +
                        "\nAndroid version: ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})" +
                        "\nApp version: 2.9 (299)" +
                        "\n\n" +
                        "FCM token: $token\n\n"

                val intent = Intent().apply {
                    action = Intent.ACTION_SENDTO
                    data = Uri.parse("mailto:")
                    putExtra(Intent.EXTRA_EMAIL, arrayOf("tester@partner.example"))
                    putExtra(Intent.EXTRA_SUBJECT, "BeSticky FCM token")
                    putExtra(Intent.EXTRA_TEXT, text)
                }
                startActivity(Intent.createChooser(intent, getString(R.string.email_select_client)))
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate because the style must be in place before the dialog is built;
        // STYLE_NO_FRAME drops the default frame so the full-window theme controls the look.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialog_FullWindow_White)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_info, container, false)
    }

    override fun onDestroyView() {
        // The names must match the lateinit properties exactly, since resetField receives them as
        // strings; this runs before super.onDestroyView.
        resetField(this, "premiumContainer")
        resetField(this, "premiumIcon")
        resetField(this, "premiumText")
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        premiumContainer = view.findViewById(R.id.premium_container)
        premiumIcon = view.findViewById(R.id.icon_premium)
        premiumText = view.findViewById(R.id.text_premium)

        view.findViewById<View>(R.id.button_close).setOnClickListener {
            // Dismisses even if state has already been saved, so a tap during a configuration
            // change does not throw.
            dismissAllowingStateLoss()
        }

        // The label is the app-name string followed by a fixed version suffix.
        view.findViewById<TextView>(R.id.version).text = "${getString(R.string.app_name)}_v2.9"

        val recyclerView: RecyclerView = view.findViewById(R.id.recycler_view)
        // Declares that adapter changes never resize the RecyclerView, so it can skip a full
        // layout pass when items update.
        recyclerView.setHasFixedSize(true)

        // The fragment itself is the click listener, so row taps come back to onInfoItemSelected.
        recyclerView.adapter = InfoAdapter(view.context,this)
    }

    override fun onStart() {
        super.onStart()
        // Checked on every onStart rather than once, so a change in BillingManager.isPremium shows
        // the next time the dialog becomes visible, for example after returning from ShopActivity.
        if (BillingManager.isPremium) {
            premiumIcon.setImageResource(R.drawable.ic_is_premium)
            premiumText.setText(R.string.info_text_is_premium)
            // Premium users get no tap action, and the null listener also replaces one set by an
            // earlier non-premium onStart.
            premiumContainer.setOnClickListener(null)
        } else {
            premiumIcon.setImageResource(R.drawable.ic_to_premium)
            premiumText.setText(R.string.info_text_to_premium)
            premiumContainer.setOnClickListener {
                // activity is null if the fragment is detached when the tap arrives, and the tap
                // is then ignored.
                val context = activity ?: return@setOnClickListener
                ShopActivity.start(context,"android_ss_internal","info")
            }
        }
    }

    override fun onInfoItemSelected(id: Int) {
        // Does nothing once detached. Ids outside 0..4, such as RecyclerView.NO_POSITION (-1) from
        // a holder being removed, match no branch and are ignored.
        val context = activity ?: return
        when (id) {
            RATE_THE_APP -> {
                Utilities.goToRatePage(context)
            }
            SHARE_THE_APP -> {
                // trimIndent drops the blank first and last lines and the common indent, leaving
                // the share text and link followed by two line breaks, as in "text link\n\n".
                val text = """
                    ${context.getString(R.string.share_app_text)} http://bit.ly/bestickyandroid


                    """.trimIndent()
                // ACTION_SEND with text/plain reaches any app that accepts plain text, and the
                // chooser always asks the user rather than using a default app.
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, text)
                }
                with(Intent.createChooser(intent,context.getString(R.string.share_via))) {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(this)
                }
            }
            WRITE_TO_US -> {
                // The body is prefilled with app, device and OS details; the three trailing
                // newlines leave room for the user's message below them.
                val text = "Application: ${context.getString(R.string.app_name)} Android" +
                        "\nApp version: 2.9 (299)" +
                        "\nDevice name: ${Build.MANUFACTURER.capitalize()} ${Build.MODEL}" +
                        "\nAndroid version: ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})" +
                        "\n\n\n"

                // ACTION_SENDTO with a bare mailto: URI limits the handlers to email clients,
                // while EXTRA_EMAIL and EXTRA_SUBJECT fill in the recipient and subject.
                val intent = Intent().apply {
                    action = Intent.ACTION_SENDTO
                    data = Uri.parse("mailto:")
                    putExtra(Intent.EXTRA_EMAIL, arrayOf("besticky@company.example"))
                    putExtra(Intent.EXTRA_SUBJECT, "${context.getString(R.string.app_name)} - Android Support")
                    putExtra(Intent.EXTRA_TEXT, text)
                }
                with(Intent.createChooser(intent,context.getString(R.string.email_select_client))) {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(this)
                }
            }
            TERMS_OF_USE -> {
                // Both legal pages open through showWebPage with a fixed address.
                showWebPage(context, "https://company.example/besticky/android/terms")
            }
            PRIVACY_POLICY -> {
                showWebPage(context, "https://company.example/besticky/android/privacy")
            }
        }
    }
}
