package com.solnevel.ios13.fragment

import android.Manifest
import android.os.Bundle
import android.provider.CallLog.Calls
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solnevel.ios13.MainActivity
import com.solnevel.ios13.R
import com.solnevel.ios13.adapter.RecentAdapter
import com.solnevel.ios13.e.OnRefreshListener
import com.solnevel.ios13.f.CallLogReader
import com.solnevel.ios13.f.CallRecord
import com.solnevel.ios13.f.ContactEntry
import com.solnevel.ios13.f.ContactRepository
import com.solnevel.ios13.util.CallHelper

class RecentsFragment : PermissionFragment(), View.OnClickListener {
    // Row p of the "All" list maps to recentCalls[p - 1], because row 0 is the placeholder. For
    // example, row 3 is recentCalls[2].
    private val recentCalls: MutableList<CallRecord> = ArrayList()
    private var adapter: RecentAdapter? = null
    private var contacts: ArrayList<ContactEntry>? = null
    private val lvCallLogs get() = view!!.findViewById<RecyclerView>(R.id.lvCallLogs)
    private val tvTabMissedCall get() = view!!.findViewById<TextView>(R.id.tvTabMissedCall)
    private val tvTabAll get() = view!!.findViewById<TextView>(R.id.tvTabAll)
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_recents, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Contacts are loaded only in the refresh callback, which runs once the permission check
        // allows it. The request code is 100.
        if (!checkPermissions(arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS), object : OnRefreshListener {
                    override fun onRefresh() {
                        contacts = ContactRepository(activity!!).loadContacts()
                    }
                }, 100)) {
            ArrayList<ContactEntry>()
        }
        // Until a tab builds one, the adapter is null, so the list starts empty.
        setupRecyclerView()
        bindTabClicks()
    }

    // The call log is read only under READ_CALL_LOG (request code 101). Each refresh reloads it
    // and switches to the "All" tab.
    override fun onResume() {
        super.onResume()
        checkPermissions(arrayOf(Manifest.permission.READ_CALL_LOG), object : OnRefreshListener {
            override fun onRefresh() {
                // Clearing first keeps repeated refreshes from appending duplicate rows.
                recentCalls.clear()
                recentCalls.addAll(CallLogReader(activity!!.contentResolver).getRecentCalls())
                showAllCalls()
            }
        }, 101)
    }

    private fun setupRecyclerView() {
        lvCallLogs.adapter = adapter
        lvCallLogs.layoutManager = LinearLayoutManager(context)
        lvCallLogs.setHasFixedSize(true)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tvTabAll -> showAllCalls()
            R.id.tvTabMissedCall -> showMissedCalls()
            else -> {
            }
        }
    }

    private fun bindTabClicks() {
        tvTabMissedCall.setOnClickListener(this)
        tvTabAll.setOnClickListener(this)
    }

    // Each call builds a fresh row list and adapter. Click positions include the placeholder row,
    // so they are shifted down by one.
    private fun showAllCalls() {
        highlightAllTab()
        val rows = arrayListOf<Any>()
        // placeholder for the row at position 0; call rows start at position 1
        rows.add("")
        rows.addAll(recentCalls)
        adapter = RecentAdapter(activity!!, rows, object : RecentAdapter.RecentClickListener {
            override fun onContactClick(pos: Int) {
                val row = recentCalls[pos - 1]
                CallHelper.dialNumber(activity, row.number)
            }

            override fun onInfoClick(row: CallRecord) {
                (activity as MainActivity).openCallLogDetail(row)
            }

            override fun remove(pos: Int) {
                // Position 0 is the placeholder and is never deleted.
                if (pos > 0) {
                    val row = recentCalls[pos - 1]
                    // The id list holds the call id first, followed by the row's names.
                    val ids = arrayListOf(row.callId.toString())
                    ids.addAll(row.names)
                    val rs = context?.contentResolver
                    val num = CallLogReader(rs).deleteCalls(ids)
                    // A result of -1 means the delete failed, so the list is left as it is.
                    if (num == -1) {
                        Toast.makeText(activity, getString(R.string.fail_to_delete_call_log), Toast.LENGTH_SHORT).show()
                    } else {
                        recentCalls.removeAt(pos - 1)
                        adapter?.removeItem(pos)
                    }
                }
            }
        })
        lvCallLogs.adapter = adapter
    }

    // The call log is re-read every time, and only MISSED_TYPE calls are kept. The rows list
    // already has the placeholder at 0, so it is indexed directly by pos.
    private fun showMissedCalls() {
        highlightMissedTab()
        loadRecentCalls()
        val rows = arrayListOf<Any>()
        // placeholder for the row at position 0; call rows start at position 1
        rows.add("")
        for (i in recentCalls.indices) {
            if (recentCalls[i].type == Calls.MISSED_TYPE) {
                rows.add(recentCalls[i])
            }
        }
        adapter = RecentAdapter(activity!!, rows, object : RecentAdapter.RecentClickListener {
            override fun onContactClick(pos: Int) {
                val row = rows[pos] as CallRecord
                CallHelper.dialNumber(activity, row.number)
            }

            override fun onInfoClick(row: CallRecord) {
                (activity as MainActivity).openCallLogDetail(row)
            }

            override fun remove(pos: Int) {
                if (pos > 0) {
                    val row = rows[pos] as CallRecord
                    val ids = arrayListOf(row.callId.toString())
                    ids.addAll(row.names)
                    val rs = context?.contentResolver
                    val num = CallLogReader(rs).deleteCalls(ids)
                    if (num == -1) {
                        Toast.makeText(activity, getString(R.string.failed_to_delete_missed_call), Toast.LENGTH_SHORT).show()
                    } else {
                        // Dropping the entry from rows keeps later clicks from indexing the
                        // deleted call.
                        rows.removeAt(pos)
                        recentCalls.remove(row)
                        adapter?.notifyDataSetChanged()
                    }
                }
            }
        })
        lvCallLogs.adapter = adapter
    }

    private fun loadRecentCalls() {
        recentCalls.clear()
        recentCalls.addAll(CallLogReader(activity!!.contentResolver).getRecentCalls())
    }

    private fun highlightAllTab() {
        tvTabMissedCall.setBackgroundResource(R.drawable.bg_missed_white)
        tvTabMissedCall.setTextColor(ContextCompat.getColor(context!!, R.color.tab_missed))
        tvTabAll.setBackgroundResource(R.drawable.bg_all_blue)
        tvTabAll.setTextColor(ContextCompat.getColor(context!!, R.color.color_text_white))
    }

    private fun highlightMissedTab() {
        tvTabMissedCall.setBackgroundResource(R.drawable.bg_missed_blue)
        tvTabMissedCall.setTextColor(ContextCompat.getColor(context!!, R.color.color_text_white))
        tvTabAll.setBackgroundResource(R.drawable.bg_all_white)
        tvTabAll.setTextColor(ContextCompat.getColor(context!!, R.color.tab_missed))
    }
}
