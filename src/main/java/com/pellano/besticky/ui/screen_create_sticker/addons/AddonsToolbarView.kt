/*
 * Builds a sticker-addon toolbar from sticker packs stored in Realm, shows the packs as tabs in
 * one RecyclerView and the chosen pack's addons in another, and reports choices to an attached
 * listener. The init block loads and orders the packs in getStickerPacks, drops animated ones when
 * only static stickers are requested, and gives each a payment type. A tab click or a call to
 * showCurrentPanel updates currentPackIndex, which addon clicks use to build a path or Uri. Fade
 * animations show and hide the toolbar.
 */
package com.pellano.besticky.ui.screen_create_sticker.addons

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pellano.besticky.BsApplication
import com.pellano.besticky.PaymentType
import com.pellano.besticky.R
import com.pellano.besticky.database.data.stickerdb.StickerImagePack
import com.pellano.besticky.remote_config.RConfigManager
import com.pellano.besticky.utilities.PrefUtils
import io.realm.Realm
import io.realm.Sort
import java.io.File
import java.util.Calendar
import java.util.LinkedList

/**
 * All three constructors run the init block after the super call, so inflation and loading the
 * packs happen for every constructor.
 */
class AddonsToolbarView : ConstraintLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    private val recyclerView: RecyclerView
    private val packRecyclerView: RecyclerView
    /**
     * Tab order and every index passed to showCurrentPanel refer to positions in this list; it is
     * filled once, in init.
     */
    private val addonPacksListWrapper: LinkedList<AddonPackInfoWrapper>

    var onAddonsToolbarListener: OnAddonsToolbarListener? = null
    /**
     * Updated only by showCurrentPanel, and only when the index is in range; it starts at 0, the
     * first pack.
     */
    private var currentPackIndex = 0

    init {
        val layout = View.inflate(context, R.layout.view_addons_tool_bar, this)
        addonPacksListWrapper = LinkedList()

        val addonsPacks = getStickerPacks()
        // The cast needs the view to be inflated with an Activity context, because the intent
        // extras are read from it; any other context makes the cast throw ClassCastException.
        val addonActivity = getContext() as Activity

        // True only when the extra is exactly "new_static"; then packs whose animated flag is 1
        // are skipped below.
        val showOnlyStatic: Boolean = addonActivity.intent.hasExtra("event_dialog_sticker") && addonActivity.intent.getStringExtra(
            "event_dialog_sticker"
        ).equals("new_static")
        val unlockContent = RConfigManager.getUnlockContent()
        val isInsta = unlockContent["instagram"] == true
        val isTik = unlockContent["tik_tok"] == true

        for (pack in addonsPacks) {

            if (showOnlyStatic && pack.animated == 1) {
                continue
            }

            val item = AddonPackInfoWrapper(pack)
            item.paymentType = PaymentType.FREE

            if (pack.isPaid) {
                item.paymentType = PaymentType.MONEY
            }
            // This overrides the paid check. For example, with tik_tok true and instagram false
            // the pack becomes TIK_TOK; with both flags true or both false it falls back to MONEY.
            if (pack.isTikTok) {
                item.paymentType = when {
                    isTik && !isInsta -> PaymentType.TIK_TOK
                    isInsta && !isTik -> PaymentType.INSTAGRAM
                    else -> PaymentType.MONEY
                }
            }

            addonPacksListWrapper.add(item)
        }

        recyclerView = layout.findViewById(R.id.recycler_view_content)
        layout.findViewById<View>(R.id.close_button).setOnClickListener {
            hideWithAnim()
        }

        packRecyclerView = layout.findViewById(R.id.recycler_view_packs)
        // The adapter gets the shared list and the starting index, and its callback routes tab
        // taps into showCurrentPanel.
        packRecyclerView.adapter = AddonsPackAdapter(addonPacksListWrapper, currentPackIndex) { index -> showCurrentPanel(index) }

        packRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val layoutManager = packRecyclerView.layoutManager as LinearLayoutManager
                    val adapter = packRecyclerView.adapter as AddonsPackAdapter
                    // findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION)
                    // when no tab is fully visible, and that value is stored as is.
                    adapter.firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition()
                }
            }
        })

        // The view starts invisible so the guard in showWithAnim lets the first show run. The
        // listener is still null here, so this first showCurrentPanel only fills the addon list
        // and sends no onSelectAddonPack.
        visibility = View.INVISIBLE
        showCurrentPanel(currentPackIndex)
    }

    private fun getStickerPacks(): LinkedList<StickerImagePack> {
        // Annual packs are matched against the current date moved to the year 1970
        val incremented = Calendar.getInstance()
        incremented[Calendar.YEAR] = 1970
        // Uses the default time zone. In UTC, 2 January 00:00 gives 86400, which is compared with
        // the seconds stored in annual packs.
        val beforeTimeUnix = incremented.timeInMillis / 1000L
        val currentUnixtime = System.currentTimeMillis() / 1000L

        // copyFromRealm detaches the results, so the returned packs stay usable after realm.close
        // below.
        val realm = Realm.getInstance(BsApplication.configStickers)

        val list = LinkedList<StickerImagePack>()

        // A pack is current when both dates are 0, or startDate <= now < endDate, or startDate <=
        // now with no end, or there is no start and now < endDate; endDate itself is excluded.
        val animated = realm.where(StickerImagePack::class.java)
            .equalTo("isAnnual", false).and()
            .notEqualTo("animated", 0).and().beginGroup()
            .beginGroup().equalTo("startDate", 0L).and().equalTo("endDate", 0L).endGroup()
            .or().beginGroup().lessThanOrEqualTo("startDate", currentUnixtime).and().greaterThan("endDate", currentUnixtime).endGroup()
            .or().beginGroup().lessThanOrEqualTo("startDate", currentUnixtime).and().equalTo("endDate", 0L).endGroup()
            .or().beginGroup().equalTo("startDate", 0L).and().greaterThan("endDate", currentUnixtime).endGroup()
            .endGroup().findAll()

        val static = realm.where(StickerImagePack::class.java)
            .equalTo("isAnnual", false).and()
            .equalTo("animated", 0).and().beginGroup()
            .beginGroup().equalTo("startDate", 0L).and().equalTo("endDate", 0L).endGroup()
            .or().beginGroup().lessThanOrEqualTo("startDate", currentUnixtime).and().greaterThan("endDate", currentUnixtime).endGroup()
            .or().beginGroup().lessThanOrEqualTo("startDate", currentUnixtime).and().equalTo("endDate", 0L).endGroup()
            .or().beginGroup().equalTo("startDate", 0L).and().greaterThan("endDate", currentUnixtime).endGroup()
            .endGroup().findAll()

        // The second branch lets isBetweenYearsRule packs wrap past New Year. For example, with a
        // start of 20 December and an end of 10 January in 1970 seconds, a date of 5 January
        // matches because it is before endDate.
        val annualAnim = realm.where(StickerImagePack::class.java)
            .equalTo("isAnnual", true).and()
            .notEqualTo("animated", 0).and()
            .beginGroup()
            .beginGroup().lessThanOrEqualTo("startDate", beforeTimeUnix).and().greaterThan("endDate", beforeTimeUnix).endGroup().or()
            .beginGroup().equalTo("isBetweenYearsRule", true)
            .and().beginGroup().lessThanOrEqualTo("startDate", beforeTimeUnix).or().greaterThan("endDate", beforeTimeUnix).endGroup()
            .endGroup()
            .endGroup().findAll()

        val annual = realm.where(StickerImagePack::class.java)
            .equalTo("isAnnual", true).and()
            .equalTo("animated", 0).and()
            .beginGroup()
            .beginGroup().lessThanOrEqualTo("startDate", beforeTimeUnix).and().greaterThan("endDate", beforeTimeUnix).endGroup().or()
            .beginGroup().equalTo("isBetweenYearsRule", true)
            .and().beginGroup().lessThanOrEqualTo("startDate", beforeTimeUnix).or().greaterThan("endDate", beforeTimeUnix).endGroup()
            .endGroup()
            .endGroup().findAll()

        // Tab order is annual animated, annual static, regular animated, regular static, each
        // sorted by ascending priority, so index 0 is always the first annual animated pack when
        // one exists.
        list.addAll(realm.copyFromRealm(annualAnim.sort("priority", Sort.ASCENDING)))
        list.addAll(realm.copyFromRealm(annual.sort("priority", Sort.ASCENDING)))
        list.addAll(realm.copyFromRealm(animated.sort("priority", Sort.ASCENDING)))
        list.addAll(realm.copyFromRealm(static.sort("priority", Sort.ASCENDING)))
        realm.close()
        return list
    }

    /**
     * Sends the current pack to the listener again and rebuilds the addon adapter, which is useful
     * once a listener has been attached after init.
     */
    fun checkExtraCurrentPanel() {
        showCurrentPanel(currentPackIndex)
    }

    fun hideWithAnim() {
        // Calling this again while hidden, or while the fade is running, does nothing;
        // onToolbarClosed is sent as soon as the fade starts, not when it ends.
        if (visibility != View.VISIBLE) {
            return
        }

        val alphaAnimation = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f)
        alphaAnimation.duration = 500
        alphaAnimation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}
            override fun onAnimationEnd(animator: Animator) {
                visibility = View.INVISIBLE
                // Restores full alpha so the hidden view is not left at 0 after the fade.
                alpha = 1f
            }

            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationRepeat(animator: Animator) {}
        })
        alphaAnimation.start()

        onAddonsToolbarListener?.onToolbarClosed()
    }

    fun showWithAnim() {
        // The early return stops the view from being faded in twice; the tab list is scrolled back
        // to the first pack before the fade.
        if (visibility == View.VISIBLE) {
            return
        }

        alpha = 0f
        visibility = View.VISIBLE
        packRecyclerView.scrollToPosition(0)

        val alphaAnimation = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f)
        alphaAnimation.duration = 500
        alphaAnimation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}
            override fun onAnimationEnd(animator: Animator) {
                (packRecyclerView.findViewHolderForAdapterPosition(0) as? AddonsPackAdapter.PackViewHolder)?.button?.callOnClick()
            }

            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationRepeat(animator: Animator) {}
        })
        alphaAnimation.start()

        onAddonsToolbarListener?.onToolbarOpened()
    }

    fun notifyDataSetPremiumChanged() {
        if (packRecyclerView.adapter != null) {
            (packRecyclerView.adapter as AddonsPackAdapter).hasNoContent = PrefUtils.hasNoContent(BsApplication.context(), "tik_tok", "instagram")
            packRecyclerView.adapter?.notifyDataSetChanged()
        }
    }

    fun showCurrentPanel(index: Int) {

        // An index equal to or larger than the size is ignored, and currentPackIndex keeps its old
        // value.
        if (addonPacksListWrapper.size <= index) {
            return
        }
        currentPackIndex = index
        val pack = addonPacksListWrapper[index]

        onAddonsToolbarListener?.onSelectAddonPack(pack)
        // A new adapter is made on every switch, so the pack read at click time through
        // currentPackIndex is the same one captured in pack; the lambda's index is the addon
        // position.
        recyclerView.adapter = AddonsAdapter(pack.addons, pack.packID, pack.isAnimated, pack.isLocal, pack.isBasePack) { index ->
            val pWrapper: AddonPackInfoWrapper = addonPacksListWrapper[currentPackIndex]
            val path = pWrapper.addons[index].imagePath

            when {
                // Base packs pass the raw imagePath. Local packs resolve under the app assets at
                // stickerPacks/<packID>/, and other packs resolve to the cache directory.
                pWrapper.isBasePack -> {
                    onAddonsToolbarListener?.onSelectAddon(path, pWrapper.paymentType)
                }
                pWrapper.isLocal -> {
                    val localPath = Uri.parse("file:///android_asset/stickerPacks/${pack.packID}/$path")
                    when {
                        pWrapper.isAnimated -> {
                            onAddonsToolbarListener?.onSelectAnimatedAddonLocal("stickerPacks/${pack.packID}/$path", pWrapper.paymentType)
                        }
                        else -> {
                            onAddonsToolbarListener?.onSelectStaticAddon(localPath, pWrapper.paymentType)
                        }
                    }
                }
                else -> {
                    val imageFile = File(context.cacheDir, "stickerImagePacks/${pack.packID}/$path")
                    val imageUri = Uri.fromFile(imageFile)
                    when {
                        pWrapper.isAnimated -> {
                            onAddonsToolbarListener?.onSelectAnimatedAddon(imageUri, pWrapper.paymentType)
                        }
                        else -> {
                            onAddonsToolbarListener?.onSelectStaticAddon(imageUri, pWrapper.paymentType)
                        }
                    }
                }
            }
        }
    }
}
