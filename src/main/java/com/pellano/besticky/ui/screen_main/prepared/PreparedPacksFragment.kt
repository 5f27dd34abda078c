/*
 * Hosts a tab bar that switches between animated and static pack lists, each shown as a child
 * fragment. The selected tab lives in the activity-scoped MainViewModel. On view creation the bar
 * and the shown child are synced to that tab before the bar's listener is attached, and later taps
 * route through onTabSelected into setAsCurrentFragment.
 */
package com.pellano.besticky.ui.screen_main.prepared

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.activityViewModels
import com.pellano.besticky.R
import com.pellano.besticky.ui.screen_main.BaseMainFragment
import com.pellano.besticky.ui.screen_main.MainActivity
import com.pellano.besticky.ui.screen_main.MainViewModel

class PreparedPacksFragment : BaseMainFragment(), TabsBarView.OnTabsListener {

    private val mainModel: MainViewModel by activityViewModels()

    /**
     * Each child is created on first selection and reused on later switches, and currentFragment
     * tracks which one was last shown.
     */
    private var staticFragment: Fragment? = null
    private var animatedFragment: Fragment? = null
    private var currentFragment: Fragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_prepared_packs, container, false)
    }

    override fun onStart() {
        super.onStart()
        (activity as? MainActivity)?.bottomBarView?.setActiveButton(1)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val tabsBar = view.findViewById<TabsBarView>(R.id.tab_switch)
        when (mainModel.selectedTab) {
            TabsBarView.Tab.ANIMATED -> {
                tabsBar.setActiveAnimated()
            }
            TabsBarView.Tab.STATIC -> {
                tabsBar.setActiveStatic()
            }
            else -> {
            }
        }
        onTabSelected(mainModel.selectedTab)
        // Attached last, so any callback raised by the setActive calls above finds no listener.
        tabsBar.listener = this
    }

    override fun onTabSelected(tab: TabsBarView.Tab) {
        when (tab) {
            TabsBarView.Tab.ANIMATED -> {
                // The null check matters: on the first selection both fields are null and would
                // compare equal, returning before anything is shown.
                if (currentFragment != null && currentFragment == animatedFragment) return
                if (animatedFragment == null) {
                    animatedFragment = AnimatedPacksFragment()
                }
                setAsCurrentFragment(animatedFragment!!)
            }
            TabsBarView.Tab.STATIC -> {
                if (currentFragment != null && currentFragment == staticFragment) return
                if (staticFragment == null) {
                    staticFragment = StaticPacksFragment()
                }
                setAsCurrentFragment(staticFragment!!)
            }
            else -> {
            }
        }
    }

    private fun setAsCurrentFragment(fragment: Fragment) {
        currentFragment = fragment
        val transaction = childFragmentManager.beginTransaction()
        // replace removes whichever child sits in fragment_container, and commit runs
        // asynchronously, so currentFragment is updated before the swap actually happens.
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        transaction.replace(R.id.fragment_container, fragment)
        transaction.commit()
    }
}
