/*
 * Shows the animated prepared packs in the base fragment's list and keeps the list's scroll
 * position when the view is recreated. On view creation it loads packs for the device language,
 * restores the offset saved in the shared MainViewModel, then adds each scroll delta back into it.
 * onStart marks the animated tab as selected.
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

class AnimatedPacksFragment : BasePreparedPacksFragment() {
    val mainModel: MainViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_prepared_animated_packs, container, false)
    }

    override fun onStart() {
        super.onStart()
        mainModel.selectedTab = TabsBarView.Tab.ANIMATED
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val localLanguage = getLocalLanguage()

        val packs = getPreparedPacks(realm, localLanguage, true)
        recyclerView.adapter = PreparedPacksAdapter(packs, localLanguage, this)
        // The offset is read and zeroed before restoring because the restoring scrollBy fires
        // onScrolled, which adds its delta again. For example, a saved 300 becomes 0 and then 300,
        // not 600. post waits until the list has been laid out.
        val savedScroll = mainModel.animScroll
        mainModel.animScroll = 0
        recyclerView.post { recyclerView.scrollBy(0, savedScroll) }
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                mainModel.animScroll += dy
            }
        })
    }

}
