/*
 * Shows the fault-alarm screen: it inflates fault_list_layout, sets the host's navigation title,
 * and binds a FaultListAdapter to the ListView.
 */
package com.fx.fish.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView

import com.asiasofti.zhiyu.R
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.fish.adapter.FaultListAdapter

class FaultListFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fault_list_layout, container, false)
    }

    /**
     * Created on first access in onViewCreated, using the fragment's context at that moment.
     */
    val mAdapter: FaultListAdapter by lazy {
        FaultListAdapter(context)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        activity!!.window.decorView.findViewById<TextView>(R.id.navTitle).text = "故障报警"
        val listView: ListView = this.view!!.findViewById(R.id.mListView)
        listView.adapter = mAdapter
        mAdapter.add("A")
        mAdapter.add("A")
        mAdapter.add("A")
    }
}
