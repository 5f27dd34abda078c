package com.pellano.besticky.ui.screen_create_sticker.templates

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pellano.besticky.CommonFragment
import com.pellano.besticky.PaymentType
import com.pellano.besticky.R
import com.pellano.besticky.billing.BillingManager
import com.pellano.besticky.billing.OnPremiumStateListener
import com.pellano.besticky.database.data.PackTemplate
import com.pellano.besticky.utilities.NetworkStateManager
import com.pellano.besticky.utilities.OnItemClickListener
import com.pellano.besticky.utilities.PrefUtils
import com.pellano.besticky.utilities.resetField

import io.realm.Realm

import kotlin.math.min

class PackTemplatesFragment: CommonFragment(), OnItemClickListener,
    OnPremiumStateListener, NetworkStateManager.OnNetworkStateCallback {


    private var cardSize = 1
    lateinit var realm: Realm
    lateinit var recyclerView: RecyclerView


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_templates, container, false)
    }

    /**
     * Listeners are removed before the fields are cleared, because their callbacks use
     * recyclerView. The realm is closed before its field is reset.
     */
    override fun onDestroyView() {
        BillingManager.removePremiumStateListener(this)
        realm.close()
        NetworkStateManager.removeCallback(this)
        resetField(this, "realm")
        resetField(this, "recyclerView")

        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener{requireActivity().onBackPressed()}

        realm = Realm.getDefaultInstance()

        // Tablets get two columns and phones get one.
        val rows = if (resources.getBoolean(R.bool.is_tablet)) 2 else 1
        val displayMetrics = resources.displayMetrics
        // The size uses the shorter screen side, so it is the same in both orientations. Example:
        // 1080×1920, list padding 16, card padding 8, two rows: (1080-32)/2 - 2*2*8 = 492.
        cardSize = (min(displayMetrics.widthPixels,
            displayMetrics.heightPixels) - 2*resources.getDimensionPixelSize(R.dimen.templates_list_lr_padding))/rows -
                2*rows*resources.getDimensionPixelSize(R.dimen.templates_card_lr_padding)


        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.isNestedScrollingEnabled = true
        recyclerView.layoutManager = GridLayoutManager(view.context, rows,
            GridLayoutManager.VERTICAL, false)

        BillingManager.addPremiumStateListener(this)
        NetworkStateManager.addCallback(this)

        val templates = getTemplates(realm)
        recyclerView.adapter = PackTemplatesAdapter(templates, cardSize, this)
        // Opening this screen clears the new-templates flag.
        PrefUtils.setHasNewTemplates(view.context, false)
    }

    override fun onItemClick(item_id: String) {
        if(isNotPossibleClick()){
            return
        }
        // Navigation happens first. The flag reset below runs later, on another thread.
        findNavController().navigate(PackTemplatesFragmentDirections
            .actionTemplatePackToTemplateStickers(item_id))

        // An async transaction runs on its own Realm instance, so only r may be used inside it,
        // never the fragment's realm.
        realm.executeTransactionAsync { r:Realm ->
            val template = r.where(PackTemplate::class.java).equalTo("id", item_id).findFirst()
            if(template != null){
                // The flag is written only when it is set, so an already-cleared pack gets no
                // change.
                if(template.isUpdated)
                    template.isUpdated = false
            }
        }
    }

    override fun onPremiumStateChanged(paymentType: PaymentType, value: Boolean) {
        // Premium state affects every card, so all cards are rebound.
        recyclerView.adapter?.notifyDataSetChanged()
    }

    override fun onNetworkConnected() {
        recyclerView.adapter?.notifyDataSetChanged()
    }

    override fun onNetworkLost() {}
}
