/*
 * Shows the sticker pack templates in a grid and opens a pack's sticker list when one is tapped.
 * onViewCreated opens a Realm, sizes the cards, registers for premium and network changes and
 * fills the adapter from getTemplates. onDestroyView undoes each of these steps, so realm and
 * recyclerView are only usable between the two calls. A premium change or a regained connection
 * redraws all cards. A tap navigates first and then clears the pack's isUpdated flag in a
 * background transaction.
 */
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
import com.pellano.besticky.utilities.getLocalLanguage
import com.pellano.besticky.utilities.resetField

import io.realm.Realm
import io.realm.Sort

import java.util.Calendar
import java.util.LinkedList

import kotlin.math.min

class PackTemplatesFragment: CommonFragment(), OnItemClickListener,
    OnPremiumStateListener, NetworkStateManager.OnNetworkStateCallback {


    /**
     * Pixel size passed to every card. It is computed in onViewCreated before the adapter is
     * created.
     */
    private var cardSize = 1
    lateinit var realm: Realm
    lateinit var recyclerView: RecyclerView


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_templates, container, false)
    }

    /**
     * Unregisters both listeners and closes the Realm opened in onViewCreated, then passes the
     * names of the two lateinit fields to resetField.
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

        // Two columns on tablets and one elsewhere. The same count sets both the divisor in
        // cardSize and the grid's span count.
        val rows = if (resources.getBoolean(R.bool.is_tablet)) 2 else 1
        val displayMetrics = resources.displayMetrics
        // Uses the shorter screen side, so the result does not depend on orientation. Example for
        // a phone with a 1080 px short side, 16 px list padding and 8 px card padding: (1080 - 32)
        // / 1 - 2*1*8 = 1032. A tablet with a 1600 px short side gives (1600 - 32) / 2 - 2*2*8 =
        // 752.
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
        PrefUtils.setHasNewTemplates(view.context, false)
    }

    /**
     * Navigation happens before the write. The async transaction reloads the pack by id in its own
     * Realm r. A missing id, or a pack whose isUpdated is already false, leaves the data
     * unchanged.
     */
    override fun onItemClick(item_id: String) {
        if(isNotPossibleClick()){
            return
        }
        findNavController().navigate(PackTemplatesFragmentDirections
            .actionTemplatePackToTemplateStickers(item_id))

        realm.executeTransactionAsync { r:Realm ->
            val template = r.where(PackTemplate::class.java).equalTo("id", item_id).findFirst()
            if(template != null){
                if(template.isUpdated)
                    template.isUpdated = false
            }
        }
    }

    override fun onPremiumStateChanged(paymentType: PaymentType, value: Boolean) {
        recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Like a premium change, this redraws every card. Losing the connection does nothing.
     */
    override fun onNetworkConnected() {
        recyclerView.adapter?.notifyDataSetChanged()
    }

    override fun onNetworkLost() {}
}

/**
 * Returns the visible, non-hidden templates for the device language. Annual packs come first, then
 * regular ones, each group sorted by ascending priority. Each group separately falls back to packs
 * tagged DEFAULT when the language query finds none, so one group can come from the language while
 * the other comes from DEFAULT.
 */
fun getTemplates(realm: Realm): LinkedList<PackTemplate> {
    val locale = getLocalLanguage()
    // Today's date and time with the year forced to 1970. Annual windows are therefore compared as
    // points within 1970, and they repeat every year.
    val cal = Calendar.getInstance().apply {
        set(Calendar.YEAR, 1970)
    }
    val epochTimeSeconds = cal.timeInMillis / 1000
    val nowTimeSeconds = System.currentTimeMillis() / 1000
    // The language is wrapped in underscores, so "en" becomes "_en_". A zero bornTimeline or
    // deadTimeline means no start or no end. The four OR groups accept: both zero; born ≤ now <
    // dead; born ≤ now with dead 0; or born 0 with now < dead. Example: born 100, dead 0 and now
    // 200 matches the third group.
    var packs = realm
        .where(PackTemplate::class.java)
        .contains("regions", "_$locale" + "_")
        .and()
        .equalTo("isHidden", false)
        .and()
        .equalTo("isAnnual", false)
        .and()
        .beginGroup()
        .beginGroup()
        .equalTo("bornTimeline", 0L)
        .and()
        .equalTo("deadTimeline", 0L)
        .endGroup()
        .or()
        .beginGroup()
        .lessThanOrEqualTo("bornTimeline", nowTimeSeconds)
        .and()
        .greaterThan("deadTimeline", nowTimeSeconds)
        .endGroup()
        .or()
        .beginGroup()
        .lessThanOrEqualTo("bornTimeline", nowTimeSeconds)
        .and()
        .equalTo("deadTimeline", 0L)
        .endGroup()
        .or()
        .beginGroup()
        .equalTo("bornTimeline", 0L)
        .and()
        .greaterThan("deadTimeline", nowTimeSeconds)
        .endGroup()
        .endGroup()
        .findAll()
    // Same filters as the query above, run only when the language query returned nothing.
    if (packs.isEmpty()) {
        packs = realm
            .where(PackTemplate::class.java)
            .contains("regions", "DEFAULT")
            .and()
            .equalTo("isHidden", false)
            .and()
            .equalTo("isAnnual", false)
            .and()
            .beginGroup()
            .beginGroup()
            .equalTo("bornTimeline", 0L)
            .and()
            .equalTo("deadTimeline", 0L)
            .endGroup()
            .or()
            .beginGroup()
            .lessThanOrEqualTo("bornTimeline", nowTimeSeconds)
            .and()
            .greaterThan("deadTimeline", nowTimeSeconds)
            .endGroup()
            .or()
            .beginGroup()
            .lessThanOrEqualTo("bornTimeline", nowTimeSeconds)
            .and()
            .equalTo("deadTimeline", 0L)
            .endGroup()
            .or()
            .beginGroup()
            .equalTo("bornTimeline", 0L)
            .and()
            .greaterThan("deadTimeline", nowTimeSeconds)
            .endGroup()
            .endGroup()
            .findAll()
    }
    // Annual packs match either when born ≤ t < dead, or when isBetweenYearsRule is set and born ≤
    // t or t < dead; the second case covers a window that wraps past New Year. Example: born Dec
    // 20 and dead Jan 10. On Jan 5, t < dead matches; on Dec 25, t ≥ born matches; on June 1
    // neither matches.
    var annualPacks = realm
        .where(PackTemplate::class.java)
        .contains("regions", "_$locale" + "_")
        .and()
        .equalTo("isHidden", false)
        .and()
        .equalTo("isAnnual", true)
        .and()
        .beginGroup()
        .beginGroup()
        .lessThanOrEqualTo("bornTimeline", epochTimeSeconds)
        .and()
        .greaterThan("deadTimeline", epochTimeSeconds)
        .endGroup()
        .or()
        .beginGroup()
        .equalTo("isBetweenYearsRule", true)
        .and()
        .beginGroup()
        .lessThanOrEqualTo("bornTimeline", epochTimeSeconds)
        .or()
        .greaterThan("deadTimeline", epochTimeSeconds)
        .endGroup()
        .endGroup()
        .endGroup()
        .findAll()
    if (annualPacks.isEmpty()) {
        annualPacks = realm
            .where(PackTemplate::class.java)
            .contains("regions", "DEFAULT")
            .and()
            .equalTo("isHidden", false)
            .and()
            .equalTo("isAnnual", true)
            .and()
            .beginGroup()
            .beginGroup()
            .lessThanOrEqualTo("bornTimeline", epochTimeSeconds)
            .and()
            .greaterThan("deadTimeline", epochTimeSeconds)
            .endGroup()
            .or()
            .beginGroup()
            .equalTo("isBetweenYearsRule", true)
            .and()
            .beginGroup()
            .lessThanOrEqualTo("bornTimeline", epochTimeSeconds)
            .or()
            .greaterThan("deadTimeline", epochTimeSeconds)
            .endGroup()
            .endGroup()
            .endGroup()
            .findAll()
    }

    return LinkedList<PackTemplate>().apply {
        addAll(annualPacks.sort("priority", Sort.ASCENDING))
        addAll(packs.sort("priority", Sort.ASCENDING))
    }
}
