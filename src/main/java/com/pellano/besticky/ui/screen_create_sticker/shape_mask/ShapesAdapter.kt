/*
 * Shows the shape choices as a row of toggle buttons, keeps one selected index, and for
 * non-premium users adds a small badge showing how each shape is unlocked. onBindViewHolder draws
 * each row from shapesData and selectedPosition. A tap in ShapeViewHolder moves selectedPosition,
 * redraws the old row and reports the new index to listener.
 */
package com.pellano.besticky.ui.screen_create_sticker.shape_mask

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.pellano.besticky.BsApplication
import com.pellano.besticky.PaymentType
import com.pellano.besticky.R
import com.pellano.besticky.billing.BillingManager
import com.pellano.besticky.remote_config.RConfigManager
import com.pellano.besticky.ui.widgets.BottomBarButtonView
import com.pellano.besticky.utilities.PrefUtils
import com.pellano.besticky.utilities.ShapeInfo

import java.util.LinkedList

class ShapesAdapter(val shapesData: LinkedList<ShapeInfo>, defIndex:Int = 0, val listener: (pos: Int) -> Unit) : RecyclerView.Adapter<ShapesAdapter.ShapeViewHolder>() {

    /**
     * Index of the highlighted row. It starts at defIndex, which defaults to 0, and only
     * ShapeViewHolder.onClick changes it.
     */
    var selectedPosition = defIndex
    /**
     * Fetched once when the adapter is built. Its "tik_tok" and "instagram" entries choose between
     * the platform badge and the crown.
     */
    val unlockContent = RConfigManager.getUnlockContent()

    override fun getItemCount() = shapesData.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShapeViewHolder {
        val root = LayoutInflater.from(parent.context).inflate(R.layout.item_shape, parent, false)
        return ShapeViewHolder(root, listener)
    }

    override fun onBindViewHolder(holder: ShapeViewHolder, position: Int) {
        val shapeInfo = shapesData[position]
        holder.button.isSelected = selectedPosition == position
        holder.button.setIcon(shapeInfo.iconResId)
        holder.button.setTitle(shapeInfo.nameResId)
        // Rows are recycled, so the badge is hidden first. Otherwise a badge left from an earlier
        // shape would stay on a row whose case below shows none.
        holder.icon.visibility = View.GONE

        val showTimer = PrefUtils.hasNoContent(BsApplication.context(), "tik_tok",
            "instagram")

        // Premium users get no badge. MONEY shapes get the crown. TIK_TOK and INSTAGRAM shapes get
        // a badge only when showTimer is true: the platform image when unlockContent maps that key
        // to true, and the crown otherwise.
        if (!BillingManager.isPremium)
            when (shapeInfo.paymentType) {
                PaymentType.MONEY -> {
                    holder.icon.visibility = View.VISIBLE
                    holder.icon.setImageResource(R.drawable.ic_crown_little)
                }
                PaymentType.TIK_TOK -> {
                    if (showTimer) {
                        holder.icon.visibility = View.VISIBLE
                        if (unlockContent["tik_tok"] == true)
                            holder.icon.setImageResource(R.drawable.ic_tik_tok_little)
                        else
                            holder.icon.setImageResource(R.drawable.ic_crown_little)
                    }
                }
                PaymentType.INSTAGRAM -> {
                    if (showTimer) {
                        holder.icon.visibility = View.VISIBLE
                        if (unlockContent["instagram"] == true)
                            holder.icon.setImageResource(R.drawable.ic_insta_little)
                        else
                            holder.icon.setImageResource(R.drawable.ic_crown_little)
                    }
                }
                else -> {}
            }
    }

     /**
      * Declared inner so onClick can read and change selectedPosition and call the adapter's
      * notifyItemChanged.
      */
     inner class ShapeViewHolder(view: View,  private val listener: (pos: Int) -> Unit) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val button: BottomBarButtonView = view.findViewById(R.id.button_view)
        val icon: ImageView = view.findViewById(R.id.payment_icon)

        init {
            button.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            val position = bindingAdapterPosition
            if (position == selectedPosition)
                return
            val pos = selectedPosition
            selectedPosition = position
            // Only the old row is rebound, which clears its highlight. The tapped row is marked
            // selected directly on the next line instead of being rebound.
            notifyItemChanged(pos)
            button.isSelected = true
            listener(position)
        }

    }
}
