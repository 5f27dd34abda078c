/*
 * Base for prepared-pack list fragments. When the view is created it opens a Realm on the prepared
 * configuration and finds the list. When the view is destroyed it closes the Realm and passes both
 * fields to resetField. A click on an item opens the stickers screen for that pack id. Between
 * onStart and onStop it listens for premium changes and redraws the whole list.
 */
package com.pellano.besticky.ui.screen_main.prepared

import android.os.Bundle
import android.view.View

import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView

import com.pellano.besticky.BsApplication
import com.pellano.besticky.CommonFragment
import com.pellano.besticky.PaymentType
import com.pellano.besticky.R
import com.pellano.besticky.billing.BillingManager
import com.pellano.besticky.billing.OnPremiumStateListener
import com.pellano.besticky.utilities.OnItemClickListener
import com.pellano.besticky.utilities.resetField

import io.realm.Realm

abstract class BasePreparedPacksFragment : CommonFragment(), OnItemClickListener, OnPremiumStateListener {
    lateinit var realm: Realm
    lateinit var recyclerView: RecyclerView

    override fun onDestroyView() {
        realm.close()
        resetField(this, "realm")
        resetField(this, "recyclerView")
        super.onDestroyView()
    }

    override fun onItemClick(item_id: String) {
        // When CommonFragment's guard returns true, the click is dropped without navigating.
        if (isNotPossibleClick()) return

        val directions = PreparedPacksFragmentDirections.actionPreparedPacksFragmentToPreparedStickersFragment(item_id)
        findNavController().navigate(directions)
    }

    override fun onPremiumStateChanged(paymentType: PaymentType, value: Boolean) {
        recyclerView.adapter?.notifyDataSetChanged()
    }

    override fun onStart() {
        super.onStart()
        BillingManager.addPremiumStateListener(this)
    }

    override fun onStop() {
        BillingManager.removePremiumStateListener(this)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Subclasses must call super first in their own onViewCreated, since both lateinit fields
        // are set only here.
        realm = Realm.getInstance(BsApplication.configPrepared)
        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.isNestedScrollingEnabled = true
    }
}
