/*
 * Shows HeiBaiResult records as square thumbnails, each with its white rate, sized so that three
 * cells and four paddings fill the screen width. The owning HeiBaiHomeFragment fills the public
 * data list. A tap opens AppFragmentActivity hosting HeiBaiResultFragment for that record. A
 * confirmed long press is handed back to the fragment's onDelete.
 */
package com.fx.fish.adapter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.asiasofti.zhiyu.R
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.activity.BaseActivity
import com.fx.baselibrary.util.DensityUtil
import com.fx.baselibrary.util.ScreenInfo
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.entity.HeiBaiResult
import com.fx.fish.fragment.HeiBaiHomeFragment
import com.fx.fish.fragment.HeiBaiResultFragment
import com.fx.fish.utils.Utils
import com.squareup.picasso.Picasso

class HeiBaiHomeAdapter(val context: Context,
                        val delegate: HeiBaiHomeFragment): RecyclerView.Adapter<HeiBaiHomeAdapter.HeiBaiHomeHolder>() {

    /**
     * The caller fills and edits this list. Nothing here calls a notify method, so the caller must
     * notify after each change.
     */
    val data: ArrayList<HeiBaiResult> = ArrayList<HeiBaiResult>()
    private val padding = DensityUtil.dip2px(10f);
    /**
     * This is the side of each square thumbnail in pixels. With a 1080 px screen and a padding of
     * 30 px, (1080 - 120) / 3 = 320. Because it is lazy, ScreenInfo is read on the first bind
     * rather than at construction.
     */
    private val imgSize: Double by lazy {
        (ScreenInfo.instance.screenWidth - padding * 4).toDouble() / 3
    }

    private val picasso: Picasso by lazy {
        Picasso.with(context)
    }

    override fun onBindViewHolder(holder: HeiBaiHomeHolder, position: Int) {

        val item = data[position]

        with(holder.itemView.findViewById(R.id.imageView) as ImageView){
            // This cast requires the ImageView's parent in hei_bai_home_cell to stay a
            // RelativeLayout, or binding throws.
            val layoutParams = this.layoutParams as RelativeLayout.LayoutParams
            layoutParams.width = imgSize.toInt()
            // The height copies the width to keep the cell square. The top margin reuses the same
            // padding that imgSize accounts for.
            layoutParams.height = layoutParams.width
            layoutParams.setMargins(0, padding, 0, 0)
            // centerInside scales the image to fit inside the square without cropping it.
            picasso.load(item.originalImageUrl).resize(imgSize.toInt(), imgSize.toInt()).centerInside().into(this)
        }

        with(holder.itemView.findViewById(R.id.whiteRateView) as TextView) {
            this.text = "白：" + item.whiteRate
        }

        holder.itemView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // The adapter must be built with a BaseActivity context, or this cast throws on
                // tap.
                val act = context as BaseActivity
                val bundle = Bundle().apply {
                    // OP_SHOW and the record id tell HeiBaiResultFragment which record to open.
                    putString(HeiBaiResultFragment.OP_KEY, HeiBaiResultFragment.OP_SHOW)
                    putString(HeiBaiResultFragment.RECORD_KEY, item.id)
                }

                val intent = Intent(act, AppFragmentActivity::class.java).apply {
                    // The hosted fragment is named by its class name and receives its arguments
                    // through these two extras.
                    putExtra(BaseConstant.FRAGMENT_NAME, HeiBaiResultFragment::class.java.name)
                    putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                }
                act.startActivity(intent)
            }
        })

        holder.itemView.setOnLongClickListener(object: View.OnLongClickListener{
            override fun onLongClick(v: View): Boolean {
                // Deletion reaches the fragment only from the alert's confirm callback. Returning
                // true consumes the long press.
                Utils.showAlert(context, "此结果将被删除", {
                    delegate.onDelete(item)
                })
                return true
            }
        })
    }

    override fun getItemCount(): Int{
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): HeiBaiHomeHolder {
        // The cell is inflated with no parent, so each cell is built fresh from hei_bai_home_cell.
        val cellView = View.inflate(context, R.layout.hei_bai_home_cell, null)
        return HeiBaiHomeHolder(cellView)
    }

    class HeiBaiHomeHolder(view: View): RecyclerView.ViewHolder(view) {

    }
}
