/*
 * One page of the welcome tour, built from the position argument given to newInstance. Position 1
 * inflates the third tour layout; any other or missing position inflates the first. The continue
 * button forwards to the host activity when it implements OnNextListener, and each resume logs a
 * view event with a 1-based screen number.
 */
package com.pellano.besticky.ui.shop

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.pellano.besticky.R
import com.pellano.besticky.analytic.Analytic
import com.pellano.besticky.utilities.Utilities

class WTFragment : Fragment() {
    private var listener: OnNextListener? = null
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Null when the host does not implement OnNextListener, and continue taps are then
        // ignored.
        listener = activity as? OnNextListener
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Null without arguments, which falls through to the first layout.
        val position = arguments?.getInt(ARG_POSITION)
        val view: View = if (position == 1) {
            inflater.inflate(R.layout.fragment_welcome_tour_3, container, false) ?: return null
        } else {
            inflater.inflate(R.layout.fragment_welcome_tour_1, container, false) ?: return null
        }
        // The spacer view is hidden on devices without a navigation bar.
        if (!Utilities.hasNavBar(resources)) {
            view.findViewById<View>(R.id.fake_view).visibility = View.GONE
        }
        view.findViewById<View>(R.id.button_continue).setOnClickListener {
            listener?.next()
        }
        return view
    }

    override fun onDetach() {
        // Dropped so the fragment stops referring to the activity after detach.
        listener = null
        super.onDetach()
    }

    override fun onResume() {
        super.onResume()
        val builder = Analytic.EventBuilder("wt_view")
        var i = -1
        arguments?.let {
            i = it.getInt(ARG_POSITION, -1)
        }
        // Position 0 logs "1", position 1 logs "2", and a missing argument gives -1 and so logs
        // "0".
        builder.set("screen", (i + 1).toString()).send()
    }

    companion object {
        const val ARG_POSITION: String = "position"
        @JvmStatic
        fun newInstance(position: Int): WTFragment {
            val fragment = WTFragment()
            val args = Bundle()
            args.putInt(ARG_POSITION, position)
            fragment.arguments = args
            return fragment
        }
    }
}
