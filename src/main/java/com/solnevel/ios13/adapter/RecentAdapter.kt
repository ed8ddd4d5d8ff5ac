/*
 * Shows the call log in a RecyclerView where each CallRecord gets a swipeable item_recent row and
 * every other element gets an ad row. The view type chosen from each element's class decides which
 * layout onCreateViewHolder inflates. onBindViewHolder ties swipe state to the call's timestamp
 * before RecentViewHolder.bind fills in name, count, direction, time and duration. Clicks go to
 * RecentClickListener, info with the bound record and the others with the current position, and
 * removeItem keeps the list and the view in step.
 */
package com.solnevel.ios13.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.provider.CallLog
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.chauthai.swipereveallayout.ViewBinderHelper
import com.solnevel.ios13.R
import com.solnevel.ios13.f.CallRecord
import com.solnevel.ios13.util.AppUtils
import java.util.Calendar

/**
 * mList mixes CallRecord entries with other items. Each CallRecord becomes an item_recent row, and
 * every other element becomes a native_ad_item row.
 */
class RecentAdapter(val mContext: Context, private val mList: ArrayList<Any>, val onRecentCallClickListener: RecentClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds each row's open or closed swipe state under a string key, so a recycled view shows the
     * state of the record now bound to it.
     */
    private val viewBinderHelper = ViewBinderHelper()

    override fun getItemCount(): Int {
        return mList.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (mList[position] is CallRecord) ContactViewTypes.getItemType() else ContactViewTypes.getHeaderType()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if(viewType == ContactViewTypes.getItemType()){
            val view = LayoutInflater.from(mContext).inflate(R.layout.item_recent, parent, false)
            RecentViewHolder(view)
        }else{
            val view = LayoutInflater.from(mContext).inflate(R.layout.native_ad_item, parent, false)
            ItemViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is RecentViewHolder){
            val row = mList[position] as CallRecord
            val swipeLayout = holder.itemView.findViewById<SwipeRevealLayout>(R.id.swipeRevealLayout)
            // The key is the call time in milliseconds, so records with the same timestamp share
            // one swipe state.
            viewBinderHelper.bind(swipeLayout, row.date.timeInMillis.toString())
            holder.bind(row)
        }
    }

    fun removeItem(position: Int) {
        mList.removeAt(position)
        notifyItemRemoved(position)
    }

    inner class RecentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Writes a 24-hour time with only the minute zero-padded: hour 9 and minute 5 give 9:05,
         * and hour 14 and minute 30 give 14:30. When getDayLabel returns null, the day view is
         * cleared and hidden with GONE, so a recycled row shows no stale label.
         */
        @SuppressLint("SetTextI18n")
        private fun setCallTime(textView: TextView, dayView: TextView, callRecord: CallRecord) {
            val hour = callRecord.date.get(Calendar.HOUR_OF_DAY)
            val minute = callRecord.date.get(Calendar.MINUTE)
            textView.text = if (minute < 10) "${hour}:0$minute" else "$hour:$minute"

            val label = callRecord.getDayLabel(mContext)
            if (label == null) {
                dayView.text = ""
                dayView.visibility = GONE
            } else {
                dayView.text = label
                dayView.visibility = VISIBLE
            }
        }

        fun bind(row: CallRecord) {

            // A null or empty name falls back to the raw number labelled with R.string.unknown,
            // and a named call is labelled with R.string.mobile.
            if (row.name?.isNotEmpty() == true) {
                itemView.findViewById<TextView>(R.id.tvNameTitle).text = row.name
                itemView.findViewById<TextView>(R.id.tvMobile).setText(R.string.mobile)
            } else {
                itemView.findViewById<TextView>(R.id.tvNameTitle).text = row.number
                itemView.findViewById<TextView>(R.id.tvMobile).setText(R.string.unknown)
            }

            // A count of 3 shows (3), while a count of 1 or less hides the text with INVISIBLE,
            // which keeps its space so the layout does not shift.
            if (row.count > 1) {
                itemView.findViewById<TextView>(R.id.tvIndex).visibility = VISIBLE
                itemView.findViewById<TextView>(R.id.tvIndex).text = "(${row.count})"
            } else {
                itemView.findViewById<TextView>(R.id.tvIndex).visibility = INVISIBLE
            }

            // The ivAvatarInCall image appears only for OUTGOING_TYPE; incoming and missed calls
            // hide it but keep its space.
            if (row.type == CallLog.Calls.OUTGOING_TYPE) {
                itemView.findViewById<ImageView>(R.id.ivAvatarInCall).visibility = VISIBLE
            } else {
                itemView.findViewById<ImageView>(R.id.ivAvatarInCall).visibility = INVISIBLE
            }

            // Both branches set a color because recycled views keep the last one, so a row reused
            // after a missed call would otherwise stay red.
            if (row.type == CallLog.Calls.MISSED_TYPE) {
                itemView.findViewById<TextView>(R.id.tvNameTitle).setTextColor(Color.RED)
            } else {
                itemView.findViewById<TextView>(R.id.tvNameTitle).setTextColor(Color.BLACK)
            }

            setCallTime(itemView.findViewById(R.id.tvTime), itemView.findViewById(R.id.tvDay), row)

            // Missed calls drop the duration entirely, with GONE freeing its space.
            if (row.type == CallLog.Calls.MISSED_TYPE) {
                itemView.findViewById<TextView>(R.id.tvDuration).text = ""
                itemView.findViewById<TextView>(R.id.tvDuration).visibility = GONE
            } else {
                itemView.findViewById<TextView>(R.id.tvDuration).text = row.getDurationText()
                itemView.findViewById<TextView>(R.id.tvDuration).visibility = VISIBLE
            }

            itemView.findViewById<RelativeLayout>(R.id.rlInfo).setOnClickListener {
                // This passes the CallRecord captured at bind time, while the other clicks pass the
                // position read when the click happens.
                onRecentCallClickListener.onInfoClick(row)
            }

            itemView.findViewById<RelativeLayout>(R.id.rlContact).setOnClickListener {
                // adapterPosition is read when clicked, so it reflects removals made since
                // binding.
                onRecentCallClickListener.onContactClick(adapterPosition)
            }

            // Only forwards the position, and mList changes only through removeItem.
            itemView.findViewById<ImageView>(R.id.delete).setOnClickListener {
                onRecentCallClickListener.remove(adapterPosition)
            }

            setTypefaces()
        }

        /**
         * The typeface is looked up on every bind; the name title is bold and the other labels use
         * the regular style of the same typeface.
         */
        private fun setTypefaces(){
            val typeFace = AppUtils.getTypeface(itemView.context)
            itemView.findViewById<TextView>(R.id.tvMobile).typeface = typeFace
            itemView.findViewById<TextView>(R.id.tvTime).typeface = typeFace
            itemView.findViewById<TextView>(R.id.tvDay).typeface = typeFace
            itemView.findViewById<TextView>(R.id.tvIndex).typeface = typeFace
            itemView.findViewById<TextView>(R.id.tvNameTitle).setTypeface(typeFace, Typeface.BOLD)
        }
    }

    interface RecentClickListener {
        fun onContactClick(position: Int)
        fun onInfoClick(record: CallRecord)
        fun remove(position: Int)
    }

}
