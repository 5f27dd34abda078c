/*
 * Shows the user's sticker packs in a grid backed by a live Realm query, and lets the user open a
 * pack or create a new one. The Realm instance is opened in onViewCreated and closed in
 * onDestroyView, so realm and recyclerView are only usable between those calls; onStart and
 * onPackCreatedSuccessful rely on recyclerView already being set. Clicking a pack navigates to the
 * stickers screen with its id. The new-pack button opens CreatePackFragment through the child
 * fragment manager, and that dialog reports back through OnCreationPackListener.
 */
package com.pellano.besticky.ui.screen_main.user_packs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pellano.besticky.R
import com.pellano.besticky.database.data.StickerPack
import com.pellano.besticky.ui.dialogs.CreatePackFragment
import com.pellano.besticky.ui.screen_main.BaseMainFragment
import com.pellano.besticky.ui.screen_main.MainActivity
import com.pellano.besticky.utilities.OnItemClickListener
import com.pellano.besticky.utilities.resetField
import io.realm.Realm
import io.realm.Sort

class UserPacksFragment : BaseMainFragment(), OnItemClickListener, CreatePackFragment.OnCreationPackListener {

    ///FUN for create this view
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_user_packs, container, false)
    }

    //Set some data for showing views
    lateinit var realm : Realm
    lateinit var recyclerView : RecyclerView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each view gets its own Realm instance, and onDestroyView must close it to balance this
        // call.
        realm = Realm.getDefaultInstance()
        val isTablet = resources.getBoolean(R.bool.is_tablet)

        //Recycler view and his layout manager
        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.isNestedScrollingEnabled = true
        // Tablets get two columns and phones one; the grid scrolls vertically and is not reversed.
        recyclerView.layoutManager = GridLayoutManager(view.context, if (isTablet) 2 else 1, GridLayoutManager.VERTICAL, false)

        //Create pack
        val btnNewPack : View = view.findViewById(R.id.button_new_pack)
        btnNewPack.setOnClickListener {
            if(isPossibleClick()) {
                CreatePackFragment.showCreateDialog(childFragmentManager)
            }
        }

        //Recycler view adapter
        val packAdapter = UserPacksAdapter(realm.where(StickerPack::class.java).sort("currentDate", Sort.DESCENDING).findAll(), this, insertData = false, animatedSticker = false)
        recyclerView.adapter = packAdapter;

    }

    //Close opened realm
    override fun onDestroyView() {
        // Closes the instance opened in onViewCreated, so the adapter's query results must not be
        // read after this point.
        realm.close()
        resetField(this, "realm")
        resetField(this, "recyclerView")
        super.onDestroyView()
    }

    //When item click open the stickers of the clicked pack
    override fun onItemClick(item_id: String) {
        // Returns early when the click guard from BaseMainFragment rejects this click.
        if(isNotPossibleClick())
            return
        // showDialog and repeatExportTelegram keep their default of false here, so only the pack
        // id changes the target screen.
        val actionTo = UserPacksFragmentDirections.actionUserPacksFragmentToUserStickersFragment(item_id)
        findNavController().navigate(actionTo)
    }

    //When create a pack successful refresh the list
    override fun onPackCreatedSuccessful(id:String) {
        recyclerView.adapter?.notifyDataSetChanged()
    }

    override fun onPackEdited(id: String) {

    }

    //Set bottom bar button 2 active
    override fun onStart() {
        super.onStart()
        // Redraws the list each time the fragment starts again; onViewCreated has already set
        // recyclerView by then.
        recyclerView.adapter?.notifyDataSetChanged()

        (activity as? MainActivity)?.bottomBarView?.setActiveButton(2)
    }

}
