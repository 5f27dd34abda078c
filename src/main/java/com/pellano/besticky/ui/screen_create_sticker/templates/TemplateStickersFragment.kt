/*
 * Shows a pack template's stickers as a grid under a header that spans the full row. onViewCreated
 * picks the column count, sizes the cards from the screen's shorter side, and loads the pack from
 * Realm by the navigation argument. It then builds the adapter and hands it, with the pack's
 * stickers, to TemplatesLoaderEventReceiver before starting the receiver. onDestroyView undoes
 * this by stopping the receiver and closing Realm. A tapped sticker is logged to analytics and
 * passed with the pack id to the hosting CreateStickerActivity.
 */
package com.pellano.besticky.ui.screen_create_sticker.templates

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pellano.besticky.R
import com.pellano.besticky.analytic.Analytic
import com.pellano.besticky.analytic.AnalyticHelper
import com.pellano.besticky.database.data.PackTemplate
import com.pellano.besticky.ui.screen_create_sticker.CreateStickerActivity
import com.pellano.besticky.ui.screen_create_sticker.ModuleBaseFragment
import com.pellano.besticky.ui.screen_main.user_packs.UserStickersFragmentArgs
import com.pellano.besticky.utilities.OnItemClickListener
import io.realm.Realm
import kotlin.math.min

class TemplateStickersFragment : ModuleBaseFragment(), OnItemClickListener {

    private val args: UserStickersFragmentArgs by navArgs()
    private val contentLoaderEventReceiver: TemplatesLoaderEventReceiver =
        TemplatesLoaderEventReceiver()

    /**
     * Opened in onViewCreated and closed in onDestroyView; the live results shown by the adapter
     * come from this instance, so it stays open for the whole life of the view.
     */
    lateinit var realm: Realm
    lateinit var recyclerView: RecyclerView
    var packId: String? = null
    private var columns: Int = 2

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_template_stickers, container, false)
    }

    /**
     * The receiver is stopped before the Realm instance it was given data from is closed.
     */
    override fun onDestroyView() {
        contentLoaderEventReceiver.onStop()
        realm.close()
        super.onDestroyView()
    }

    /**
     * Does nothing when the base class blocks clicks or when the host is not a
     * CreateStickerActivity.
     */
    override fun onItemClick(item_id: String) {
        if (isNotPossibleClick()) return
        val activity = activity as? CreateStickerActivity ?: return
        AnalyticHelper.stickerSource = "templates"
        Analytic.EventBuilder("choose_sticker")
            .set("templatePackName", packName)
            .set("templatesStickerName", item_id.substringAfterLast('/'))
            .send()
        // packId is set in onViewCreated from the navigation argument.
        activity.createStickerFromTemplate(packId!!, item_id)
    }

    override fun onStart() {
        super.onStart()
        val activity = activity as? CreateStickerActivity ?: return
        // The host's current template is cleared every time this screen starts, including when the
        // user returns to it.
        activity.clearTemplate()
    }

    var packName:String? = null;

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }

        // Tablets get 3 columns; other devices get 2.
        columns = if (resources.getBoolean(R.bool.is_tablet)) 3 else 2

        val metrics: DisplayMetrics = resources.displayMetrics
        // Uses the shorter screen side so the size does not depend on orientation. With 1080×1920,
        // 16 px padding, 8 px margin and 2 columns: 1080 − 32 = 1048, then 1048 / 2 − 8·2·2 = 492
        // px per card.
        val screenWidthInPixels: Int = min(metrics.widthPixels, metrics.heightPixels) - resources.getDimensionPixelSize(R.dimen.default_list_side_padding) * 2
        val cardSize = screenWidthInPixels / columns - resources.getDimensionPixelSize(R.dimen.item_card_margin) * columns * 2


        val layoutManager = GridLayoutManager(view.context, columns, LinearLayoutManager.VERTICAL, false)
        // The header row spans the full width
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // The header at position 0 takes all columns, and each sticker takes one.
            override fun getSpanSize(position: Int): Int {
                return if (position == 0) {
                    columns
                } else 1
            }
        }

        recyclerView = view.findViewById(R.id.recycler_view)
        with(recyclerView) {
            this.layoutManager = layoutManager
            // With animations off, rebinds caused by live updates redraw cells in place.
            itemAnimator = null
        }

        packId = args.packId
        realm = Realm.getDefaultInstance()

        val pack: PackTemplate? = realm
            .where(PackTemplate::class.java)
            .equalTo("id", packId)
            .findFirst()
        // If no pack matches the id, no adapter is set, but the receiver is still started.
        if (pack != null) {
            packName = pack.title
            val adapter = StickerTemplatesAdapter(pack, cardSize, this)
            recyclerView.adapter = adapter
            contentLoaderEventReceiver.setData(adapter, pack.stickers, 1, true)
        }
        contentLoaderEventReceiver.onStart()
    }

}
