/*
 * Shows contacts in a RecyclerView where each ContactEntry gets a swipeable item_favorite row and
 * every other element gets an ad row. getItemViewType picks the layout from the element's class,
 * onCreateViewHolder inflates it, and onBindViewHolder ties the row's swipe state to the contact
 * id before ContactViewHolder.bind fills it in. Row clicks report the holder's current position to
 * ContactClickListener, and removeItem edits the shared list and then notifies the view.
 */
package com.solnevel.ios13.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.chauthai.swipereveallayout.ViewBinderHelper
import com.solnevel.ios13.R
import com.solnevel.ios13.customview.SideBar
import com.solnevel.ios13.f.ContactEntry
import com.solnevel.ios13.util.AppUtils
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Locale

/**
 * mList mixes ContactEntry entries with other items. Each ContactEntry becomes an item_favorite row, and
 * every other element becomes a native_ad_item row.
 */
class ContactAdapter2(val mContext: Context, private val mList: ArrayList<Any>, val listener: ContactClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Remembers which SwipeRevealLayout rows are open under a string key, so a recycled view shows
     * the state of the contact now bound to it rather than the one it showed before.
     */
    private val viewBinderHelper = ViewBinderHelper()

    override fun getItemCount(): Int {
        // Counts every element, ads included, so positions handed to the listener index mList
        // directly, not a contacts-only list.
        return mList.size
    }

    override fun getItemViewType(position: Int): Int {
        // Any element that is not a ContactEntry counts as the header type, whatever its class.
        return if ((mList[position] is ContactEntry)) ListViewTypes.getItemType() else ListViewTypes.getHeaderType()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if(viewType == ListViewTypes.getItemType()){
            val view = LayoutInflater.from(mContext).inflate(R.layout.item_favorite, parent, false)
            ContactViewHolder(view)
        }else{
            val view = LayoutInflater.from(mContext).inflate(R.layout.native_ad_item, parent, false)
            ItemViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Non-ContactEntry rows are never bound here; they keep whatever state their holder was given
        // when it was created.
        if(holder is ContactViewHolder){
            val contact = mList[position] as ContactEntry
            val swipeLayout = holder.itemView.findViewById<SwipeRevealLayout>(R.id.swipeRevealLayout)
            // Keyed by contact id, so entries with the same id share one open or closed state.
            viewBinderHelper.bind(swipeLayout, contact.id.toString())
            holder.bind(contact)
        }
    }

    fun removeItem(position: Int) {
        // The element is removed before notifying, since RecyclerView reads getItemCount during
        // the removal and expects it to be one smaller.
        mList.removeAt(position)
        notifyItemRemoved(position)
    }

    inner class ContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(contact: ContactEntry) {

            // displayName must have at least one character, because substring(0, 1) throws on an
            // empty name; the initial is uppercased with the device locale.
            val firstChar = contact.displayName.substring(0, 1).uppercase(Locale.getDefault())
                // The R.string.sharp text stays when the initial is not one of SideBar.LETTERS.
                itemView.findViewById<TextView>(R.id.ivName).setText(R.string.sharp)

                // The initial is shown only if it is one of the side bar's index letters
                for (char in SideBar.LETTERS) {
                    if (char == firstChar) {
                        itemView.findViewById<TextView>(R.id.ivName).text = firstChar
                        break
                    }
                }

                // With no photo the initial text serves as the avatar; with one, the text is
                // hidden and Glide loads the image without animation.
                if (contact.photoUri == null) {
                    itemView.findViewById<TextView>(R.id.ivName).visibility = VISIBLE
                    itemView.findViewById<CircleImageView>(R.id.ivAvatar).visibility = GONE
                } else {
                    itemView.findViewById<TextView>(R.id.ivName).visibility = GONE
                    itemView.findViewById<CircleImageView>(R.id.ivAvatar).visibility = VISIBLE
                    Glide.with(mContext).load(contact.photoUri).dontAnimate().into(itemView.findViewById<CircleImageView>(R.id.ivAvatar))
                }

            itemView.findViewById<TextView>(R.id.tvPhoneType).setText(R.string.mobile)

            itemView.findViewById<TextView>(R.id.tvName).text = contact.displayName

            itemView.findViewById<RelativeLayout>(R.id.rlSection).setOnClickListener {
                // adapterPosition is read at click time, so it follows removals made since
                // binding, and it is RecyclerView.NO_POSITION once the row has left the adapter.
                listener.onContactClick(adapterPosition)
            }

            itemView.findViewById<RelativeLayout>(R.id.rlInfo).setOnClickListener {
                listener.onInfoClick(adapterPosition)
            }

            itemView.findViewById<View>(R.id.delete).setOnClickListener {
                listener.onDeleteClick(adapterPosition)
                // Rebinds every row after the listener acts, so rows whose positions shifted are
                // drawn again.
                notifyDataSetChanged()
            }

            // The name and initial use the bold style of the app typeface, while the phone type
            // label keeps the regular style.
            val typeFace = AppUtils.getTypeface(mContext)
            itemView.findViewById<TextView>(R.id.tvName).setTypeface(typeFace, Typeface.BOLD)
            itemView.findViewById<TextView>(R.id.ivName).setTypeface(typeFace, Typeface.BOLD)
            itemView.findViewById<TextView>(R.id.tvPhoneType).typeface = typeFace
        }

    }

    interface ContactClickListener {
        fun onContactClick(position: Int)
        fun onInfoClick(position: Int)
        fun onDeleteClick(position: Int)
    }

}
