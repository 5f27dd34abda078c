/*
 * Shows the prepared packs list for the static tab, reading packs from the base fragment's realm
 * for the device language, and keeps the list's scroll offset in the activity-scoped MainViewModel
 * so it outlives the fragment's view.
 */
package com.pellano.besticky.ui.screen_main.prepared

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import com.pellano.besticky.R
import com.pellano.besticky.ui.screen_main.MainViewModel
import com.pellano.besticky.utilities.getLocalLanguage

class StaticPacksFragment : BasePreparedPacksFragment() {

    private val mainModel by activityViewModels<MainViewModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_prepared_animated_packs, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the shared model records STATIC whenever this fragment becomes
        // visible again.
        mainModel.selectedTab = TabsBarView.Tab.STATIC
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val lang: String = getLocalLanguage()

        val packs = getPreparedPacks(realm, lang, false)

        recyclerView.adapter = PreparedPacksAdapter(packs, lang, this)
        val savedScroll = mainModel.staticScroll
        // Zeroing before the posted scroll lets the listener below rebuild the offset from the
        // restore itself: a saved 300 becomes 0, then scrollBy(0, 300) reports dy totalling 300
        // and 300 is stored again.
        mainModel.staticScroll = 0
        recyclerView.post { recyclerView.scrollBy(0, savedScroll) }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                mainModel.staticScroll += dy
            }
        })
    }
}
