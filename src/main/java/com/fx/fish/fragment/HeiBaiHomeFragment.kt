/*
 * Shows a paged, three-column grid of calculation records and lets the user pick a photo, crop it
 * to a circle, upload it and open a result screen. Records load from page 1 through loadData, and
 * further pages load through loadMore when the grid is scrolled to its end. The flags loading and
 * hasMore, together with currentPage, decide whether a request may start and which page it asks
 * for. A photo goes from the EasyImage chooser through onActivityResult to beginCrop, comes back
 * through onActivityResult as a crop result, and then goes to upload, which deletes the cropped
 * file when the request ends. onDelete removes one record and reloads from page 1, while
 * adapterDataObserver shows the empty view whenever the adapter has no items.
 */
package com.fx.fish.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.asiasofti.zhiyu.R
import com.example.shop.network.BaseResult
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.activity.MainActivity
import com.fx.fish.adapter.HeiBaiHomeAdapter
import com.fx.fish.entity.HeiBaiResult
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo
import com.fx.fish.utils.Utils
import com.fx.fish.utils.crop.Crop

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.BiConsumer
import io.reactivex.functions.Consumer

import java.io.File

import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage

class HeiBaiHomeFragment : BaseFragment() {

    /**
     * Resolved on first use, so it needs the fragment to be attached to a context by then; only
     * beginCrop reads it.
     */
    private val cacheDir by lazy { context!!.cacheDir }
    /**
     * Passed to the EasyImage chooser as its type value.
     */
    private val PICK_IMAGE_KEY = 101
    /**
     * The page the next request asks for. loadData resets it to 1, and it is raised only when a
     * response reports more pages, e.g. pageCount "3" with currentPage 1 gives hasMore true and
     * currentPage 2.
     */
    private var currentPage = 1
    /**
     * Set to false when a response has no page info or when its page count has been reached;
     * loadMore does nothing while it is false.
     */
    private var hasMore = true
    /**
     * True while a list request is in flight; it blocks both loadData and loadMore so pages are
     * not requested twice.
     */
    private var loading = false

    private var outputUri: Uri? = null
    private var destination: Uri? = null
    /**
     * The file the crop writes to. onActivityResult uploads it, and upload deletes it and clears
     * this reference once the request finishes.
     */
    private var cropped: File? = null

    /**
     * Built lazily with this fragment passed in, so it needs a context at first use.
     */
    private val mAdapter by lazy {
        HeiBaiHomeAdapter(context!!, this)
    }

    override fun onCreateView(
            inflater: LayoutInflater?,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater!!.inflate(R.layout.heibai_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(R.id.navTitle).text = "算黑白"
        requireView().findViewById<ImageView>(R.id.navLeftIcon).setImageResource(R.drawable.camera)

        // Opens the gallery/camera chooser; the chosen image comes back through onActivityResult.
        requireView().findViewById<ImageView>(R.id.navLeftIcon).setOnClickListener {
            EasyImage.openChooserWithGallery(this@HeiBaiHomeFragment, "", PICK_IMAGE_KEY)
        }

        requireView().findViewById<RecyclerView>(R.id.mListView).layoutManager =
                GridLayoutManager(context, 3)

        requireView().findViewById<RecyclerView>(R.id.mListView).adapter = mAdapter
        // Registered here and unregistered in onDestroyView, so the observer does not outlive the
        // view.
        mAdapter.registerAdapterDataObserver(adapterDataObserver)

        requireView().findViewById<RecyclerView>(R.id.mListView).addOnScrollListener(object :
                RecyclerView.OnScrollListener() {
            // Both fields are written by onScrolled and read when the scroll state changes.
            internal var mLastVisiblePosition: Int = 0
            internal var mTotalItem: Int = 0

            override fun onScrollStateChanged(view: RecyclerView, scrollState: Int) {
                // True when the last item is visible, e.g. with 30 items the last visible index 29
                // gives 29 + 1 == 30; the next page then loads only once scrolling stops.
                if (mLastVisiblePosition + 1 == mTotalItem) {
                    if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                        //滚动到底部了
                        loadMore()
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                // The cast relies on the GridLayoutManager set above.
                mLastVisiblePosition =
                        (recyclerView!!.layoutManager as GridLayoutManager).findLastVisibleItemPosition()
                mTotalItem = recyclerView.layoutManager!!.itemCount
            }
        })
    }

    /**
     * Each time this page is selected, the list reloads from page 1.
     */
    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        loadData()
    }

    override fun onResume() {
        super.onResume()
        val activity = activity as MainActivity
        // Reloads on resume only when this fragment is the page the activity currently shows, so
        // pages that are not visible do not fetch.
        if (activity.getCurrentSelected() == activity.getPosition(this)) {
            loadData()
        }
    }

    /**
     * Restarts paging at page 1 unless a request is already running, in which case the call is
     * dropped.
     */
    private fun loadData() {
        if (loading) {
            return
        }
        currentPage = 1
        innerLoadData()
    }

    private fun loadMore() {
        if (hasMore && !loading) {
            innerLoadData()
        }
    }

    /**
     * Requests currentPage and handles the result on the main thread; the callback receives either
     * a result or an error, never both.
     */
    private fun innerLoadData() {
        loading = true
        AppApi.getCalculateRecord(currentPage)
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BiConsumer<BaseResult<DataInfo<HeiBaiResult>>, Throwable> {

                    override fun accept(
                            result: BaseResult<DataInfo<HeiBaiResult>>?,
                            e: Throwable?
                    ) {
                        // Cleared on success and on error, so a failed request does not block
                        // later loads.
                        loading = false
                        if (e != null) {
                            e.printStackTrace()
                        } else {
                            if (result!!.success()) {
                                var data = result.data
                                if (data != null) {
                                    // Page 1 replaces the list instead of appending to it.
                                    if (currentPage == 1) {
                                        mAdapter.data.clear()
                                        mAdapter.notifyDataSetChanged()
                                    }
                                    mAdapter.data.addAll(data.dataInfo)
                                    if (data.pageInfo == null) {
                                        hasMore = false
                                    } else {
                                        if (data.pageInfo!!.isEmpty()) {
                                            hasMore = false
                                        } else {
                                            // Only the first page-info entry is read, and its
                                            // pageCount string is parsed to decide whether another
                                            // page exists.
                                            val info = data.pageInfo!![0]
                                            val pageCount = Integer.parseInt(info.pageCount!!)
                                            hasMore = pageCount > currentPage
                                            if (hasMore) {
                                                currentPage++
                                            }
                                        }
                                    }
                                }
                            }
                            // Runs for every response that is not an error, even an unsuccessful
                            // one, so the observer rechecks the empty view.
                            mAdapter.notifyDataSetChanged()
                        }
                    }
                })
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A successful crop uploads the file that beginCrop told the crop to write.
        if (requestCode == Crop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            cropped?.let { upload(it) }
        }
        // Called for every result; EasyImage handles only its own requests and ignores the crop
        // result.
        EasyImage.handleActivityResult(
                requestCode, resultCode, data, activity,
                object :DefaultCallback() {
                    override fun onImagePicked(
                            imageFile: File?,
                            source: EasyImage.ImageSource?,
                            type: Int
                    ) {
                        // Missing or zero-length files are ignored, and no crop starts for them.
                        if (imageFile != null && imageFile.exists() && imageFile.length() != 0L) {
                            val photoUri = Uri.fromFile(imageFile)
                            beginCrop(photoUri)
                        }
                    }

                    override fun onImagePickerError(
                            e: Exception?,
                            source: EasyImage.ImageSource?,
                            type: Int
                    ) {
                        if (e != null) {
                            e.printStackTrace()
                        }
                        ToastUtil.show("图片选取失败")
                    }
                }
        )
    }

    /**
     * Always writes to the same path, cacheDir/crop/cropped, so each crop replaces the previous
     * one. Starting the crop with this fragment sends the result back to its onActivityResult.
     */
    private fun beginCrop(source: Uri) {
        val outputFile = File(cacheDir, "crop")
        if (!outputFile.exists()) {
            outputFile.mkdirs()
        }
        cropped = File(outputFile, "cropped")
        destination = Uri.fromFile(cropped)
        Crop.of(source, destination).asSquare().asCircle().start(context, this)
    }

    /**
     * Sends the image as a Base64 string and, on success, opens the result screen with the first
     * returned record.
     */
    private fun upload(imgFile: File) {
        AppApi.calBlackWhite(Utils.imgBase64(imgFile))
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(object : Action {
                    // Runs after success or error, so the cropped file never stays in the cache
                    // after an upload.
                    override fun run() {
                        cropped?.delete()
                        cropped = null
                    }
                })
                .subscribe(object : BiConsumer<BaseResult<DataInfo<HeiBaiResult>>, Throwable> {

                    override fun accept(
                            result: BaseResult<DataInfo<HeiBaiResult>>?,
                            throwable: Throwable?
                    ) {
                        if (throwable != null) {
                            throwable.printStackTrace()
                        } else {
                            // The server message is shown whether or not the request succeeded.
                            ToastUtil.show(result!!.message)
                            if (result.success()) {
                                result.data?.let {
                                    if(it.dataInfo != null) {
                                        val bundle = Bundle()
                                        val info = it.dataInfo!!.get(0)
                                        bundle.putSerializable(
                                                HeiBaiResultFragment.DATA_KEY,
                                                info
                                        )
                                        // OP_SAVE is passed so the result screen opens in save
                                        // mode.
                                        bundle.putString(
                                                HeiBaiResultFragment.OP_KEY,
                                                HeiBaiResultFragment.OP_SAVE
                                        )
                                        // AppFragmentActivity is told which fragment to host by
                                        // its class name, with the bundle as its arguments.
                                        var intent = Intent(context, AppFragmentActivity::class.java)
                                        intent.putExtra(
                                                BaseConstant.FRAGMENT_NAME,
                                                HeiBaiResultFragment::class.java.name
                                        )
                                        intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                                        startActivity(intent)
                                    }
                                }
                            }
                        }
                    }
                })
    }

    /**
     * Pairs with the registration in onViewCreated, since the lazily built adapter outlives the
     * view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if(mAdapter != null) {
            mAdapter.unregisterAdapterDataObserver(adapterDataObserver)
        }
    }

    /**
     * Only onChanged is overridden, so the empty view updates on notifyDataSetChanged calls but
     * not on item-range notifications.
     */
    private val adapterDataObserver = object : RecyclerView.AdapterDataObserver() {

        override fun onChanged() {
            // Skips the update when the activity is gone or finishing.
            if (activity == null || activity!!.isFinishing) {
                return
            }
            requireView().findViewById<TextView>(R.id.emptyView).visibility =
                    if (mAdapter.itemCount != 0) View.INVISIBLE else View.VISIBLE

        }
    }

    /**
     * Deletes a single record by its id, showing a loading state from subscription until the
     * callback runs. On success the list reloads from page 1, unless another list load is still in
     * flight.
     */
    fun onDelete(item: HeiBaiResult) {
        AppApi.DelCalculateRecord(listOf(item.id!!)).singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(object : Consumer<Disposable> {
                    override fun accept(t: Disposable?) {
                        showLoading(false)
                    }
                })
                .subscribe(object :BiConsumer<BaseResult<Any>,Throwable>{
                    override fun accept(result: BaseResult<Any>?, throwable: Throwable?) {
                        // Hidden on both success and error, so the loading state never stays on
                        // screen.
                        hideLoading()
                        if(throwable != null) {
                            throwable.printStackTrace()
                        } else {
                            ToastUtil.show(result!!.message)
                            if(result.success()) {
                                loadData()
                            }
                        }
                    }
                })
    }
}
