/*
 * First promo-code dialog: it offers a get-code button, a close button and a don't-show-again
 * checkbox, and it must be hosted by MainActivity because several handlers cast requireActivity()
 * to it. The checkbox saves its state through PrefUtils and informs the activity at once. The
 * get-code button asks the activity to open the description dialog, then sets getCodeCall and
 * dismisses. onDismiss combines getCodeCall with the stored preference to send one of four
 * gift_screen1 actions. showDialog returns early when BaseDialogFragment.isFalseStart() is true;
 * otherwise it shows the dialog and sends gift_tap.
 */
package com.pellano.besticky.ui.dialogs

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.pellano.besticky.R
import com.pellano.besticky.analytic.Analytic
import com.pellano.besticky.ui.screen_main.MainActivity
import com.pellano.besticky.utilities.PrefUtils

class PromoCodeStickerDialogFragment : BaseDialogFragment(), View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    lateinit var getCode: View
    lateinit var dontShowOffer: CheckBox

    /**
     * Set only by the get-code button and reset in onDismiss, so the flag does not carry over into
     * a later dismissal of this instance.
     */
    var getCodeCall = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.PreparedStickerDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_promocode, container, false)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Reads the stored preference rather than the checkbox; both give the same answer because
        // onCheckedChanged saves every change at once. Example: the checkbox is ticked and then
        // close is tapped, so getCodeCall is false, the preference is true, and the action sent is
        // dontshowclose.
        val isDontShowOfferDisaable = PrefUtils.isPromoCodeDisable(requireActivity() as MainActivity)
        if (getCodeCall){
            if(isDontShowOfferDisaable){
                Analytic.EventBuilder("gift_screen1")
                    .set("action", "dontshowbutton").send()
            }else{
                Analytic.EventBuilder("gift_screen1")
                    .set("action", "button").send()
            }
            getCodeCall = false;
        }else{
            if(isDontShowOfferDisaable){
                Analytic.EventBuilder("gift_screen1")
                    .set("action", "dontshowclose").send()
            }else{
                Analytic.EventBuilder("gift_screen1")
                    .set("action", "close").send()
            }

        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getCode = view.findViewById(R.id.button_getcode)
        dontShowOffer = view.findViewById(R.id.dontShowOffer)
        view.findViewById<View>(R.id.button_close).setOnClickListener(this)
        getCode.setOnClickListener(this)
        dontShowOffer.setOnCheckedChangeListener(this)
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            // Fires on each toggle, so unticking writes false back, and the activity is updated in
            // both directions.
            PrefUtils.setPromocodeDisable(requireActivity(), isChecked);
        (requireActivity() as MainActivity).updatePromocode(isChecked)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.button_close -> {
                dismissAllowingStateLoss()
            }
            R.id.button_getcode -> {
                (requireActivity() as MainActivity).startPromocodeDesc()
                // onDismiss reads this flag, so it has to be set before dismissing.
                getCodeCall = true
                dismissAllowingStateLoss()
            }
        }
    }

    companion object {
        const val PREPARED_PROMOCODE_DIALOG_FRAGMENT = "promocode_dialog_fragment"

        @JvmStatic
        fun hideDialog(fragmentManager: FragmentManager) {
            val fragment = fragmentManager.findFragmentByTag(PREPARED_PROMOCODE_DIALOG_FRAGMENT)
                    ?: return

            when {
                fragment is BaseDialogFragment -> {
                    fragment.postDismiss()
                }
                fragment is DialogFragment -> {
                    fragment.dismissAllowingStateLoss()
                }
                else -> {
                    val ft = fragmentManager.beginTransaction()
                    ft.remove(fragment)
                    ft.commitAllowingStateLoss()
                }
            }
        }

        @JvmStatic
        fun showDialog(fragmentManager: FragmentManager) {
            if(BaseDialogFragment.isFalseStart()) {
                return;
            }
            PromoCodeStickerDialogFragment().apply {
                isCancelable = true
                showAllowingStateLoss(fragmentManager, PREPARED_PROMOCODE_DIALOG_FRAGMENT)
            }
            Analytic.EventBuilder("gift_tap").send()
        }
    }
}
