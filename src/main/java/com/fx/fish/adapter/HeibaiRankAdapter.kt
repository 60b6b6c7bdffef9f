/*
 * Fills ranking rows from HeiBaiResult items using ArraysAdapter's newView and bindView pair. Each
 * row shows the rank, nickname, white rate and black rate in one text line, plus the new image
 * with rounded corners.
 */
package com.fx.fish.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.TextView
import com.asiasofti.zhiyu.R
import com.fx.baselibrary.adapter.ArraysAdapter
import com.fx.fish.entity.HeiBaiResult
import com.fx.fish.RoundTransform
import com.squareup.picasso.Picasso

class HeibaiRankAdapter(context: Context): ArraysAdapter<HeiBaiResult>(context) {

    val picasso: Picasso by lazy {
        Picasso.with(context)
    }

    override fun bindView(view: View, position: Int, data: HeiBaiResult) {

        val item = getItem(position)
        val infoView = view.findViewById(R.id.infoView) as TextView
        infoView.setText("  " + item.rankNum + "  " + item.nickname + " 白" + item.whiteRate + " 黑" + item.blackRate)

        // A load is started only for http or https URLs. Otherwise the ImageView is cleared of a
        // reused row's image.
        if(URLUtil.isNetworkUrl(item.newImageUrl)){
            // fit() waits for the ImageView's measured size before resizing the image to it.
            picasso.load(item.newImageUrl).fit().transform(RoundTransform(context, item.newImageUrl)).into(view.findViewById(R.id.newImg) as ImageView)
        } else {
            picasso.cancelRequest(view.findViewById(R.id.newImg) as ImageView)
            (view.findViewById(R.id.newImg) as ImageView).setImageDrawable(null)
        }

    }

    override fun newView(position: Int, data: HeiBaiResult?, parent: ViewGroup?): View {
        return mInflater.inflate(R.layout.heibai_rank_cell_layout, null)
    }
}
