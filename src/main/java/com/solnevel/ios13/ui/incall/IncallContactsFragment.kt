/*
 * Shows contacts from ContactRepository in a full-height bottom sheet, with a search field, a
 * letter side bar and an add button. onCreate sets the sheet style. onCreateView inflates the
 * layout and a separate list header. onViewCreated loads the contacts, binds views and connects
 * the sticky-header list to a ContactAdapter built from the display names. Typing in the search
 * field goes through filterContacts, which rebuilds filterDataList and passes the matching names
 * to the adapter. onItemClick depends on filterDataList keeping the same order as the adapter
 * rows.
 */
package com.solnevel.ios13.ui.incall

import android.accounts.AccountManager
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.solnevel.ios13.R
import com.solnevel.ios13.adapter.ContactAdapter
import com.solnevel.ios13.customview.SideBar
import com.solnevel.ios13.f.ContactEntry
import com.solnevel.ios13.f.ContactRepository
import com.solnevel.ios13.util.AppUtils
import com.solnevel.ios13.util.KeyboardHelper
import java.util.Locale
import se.emilsjolander.stickylistheaders.StickyListHeadersListView

/**
 * The fragment registers itself as the listener for the list, side bar and search field, so all
 * their events arrive here; the three sticky-header callbacks do nothing.
 */
class IncallContactsFragment : BottomSheetDialogFragment(),
    AdapterView.OnItemClickListener,
    StickyListHeadersListView.OnStickyHeaderOffsetChangedListener,
    StickyListHeadersListView.OnStickyHeaderChangedListener,
    StickyListHeadersListView.OnHeaderClickListener,
    SideBar.OnTouchingLetterChangedListener,
    TextWatcher {
    companion object {
        fun newInstance(): IncallContactsFragment = IncallContactsFragment()
    }

    private var contactAdapter: ContactAdapter? = null
    private var contactText: TextView? = null
    /**
     * Holds the full list loaded in onViewCreated; filterDataList starts out as this same list
     * instance.
     */
    private var contacts: ArrayList<ContactEntry> = ArrayList()
    /**
     * Matches contacts index for index and is the unfiltered name list given to the adapter.
     */
    private val contactNames: ArrayList<String> = ArrayList()
    /**
     * Holds the entries currently shown; index i belongs to list row i + 1, because row 0 is the
     * header.
     */
    private var filterDataList: ArrayList<ContactEntry> = ArrayList()

    private var headerView: View? = null
    private var initialText: TextView? = null
    private var listView: StickyListHeadersListView? = null

    private var nameText: TextView? = null
    private var searchEdit: EditText? = null

    private var clearButton: ImageView? = null

    /**
     * Created lazily by findCachedView and emptied in onDestroyView.
     */
    private var viewCache: HashMap<Int, View?>? = null


    /**
     * Must run after contacts is loaded and headerView is inflated, because the header text views
     * and the side bar and item-click listeners are only set up when contacts is non-empty.
     */
    private fun bindViews(view: View) {
        listView = view.findViewById(R.id.list)
        val emptyView = view.findViewById<TextView>(R.id.empty)
        listView?.setEmptyView(emptyView)

        clearButton = view.findViewById(R.id.ivCancel)
        searchEdit = view.findViewById(R.id.etSearch)
        searchEdit?.addTextChangedListener(this)
        clearButton?.setOnClickListener {
            clearButton?.visibility = View.INVISIBLE
            searchEdit?.setText("")
            KeyboardHelper.hideKeyboard(activity)
        }

        // findCachedView searches getView(), which is set once onCreateView has returned; the
        // non-null cast throws if the lookup gives null.
        val ivAdd = findCachedView(R.id.ivAdd) as ImageView
        ivAdd.setOnClickListener {
            val addContactFragment = AddContactFragment.newInstance()
            addContactFragment.show(requireActivity().supportFragmentManager, addContactFragment.tag)
            KeyboardHelper.hideKeyboard(activity)
        }


        // With no contacts, nameText stays null, so applyTypeface skips the header fonts, and row
        // clicks and side-bar touches are never delivered.
        if (contacts.size > 0) {
            nameText = headerView?.findViewById(R.id.tv_name_user)
            initialText = headerView?.findViewById(R.id.tv_image)

            val sideBar = view.findViewById<SideBar>(R.id.sideBar)
            sideBar.setOnTouchingLetterChangedListener(this)

            listView?.setOnItemClickListener(this)
        }

        contactText = view.findViewById(R.id.contact)
        applyTypeface()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Only empties the map, so later lookups search the current view again.
     */
    fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_contacts, container, false)
        // Inflated without a parent so it can be passed to addHeaderView in onViewCreated.
        headerView = activity?.layoutInflater?.inflate(R.layout.list_header, null)
        return view
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs on every global layout pass and is never removed, so the sheet is forced back
        // to expanded with a zero peek height each time.
        view.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val bottomSheet =
                    (requireDialog() as BottomSheetDialog).findViewById<FrameLayout?>(
                        R.id.design_bottom_sheet
                    )
                val behavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(bottomSheet!!)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                behavior.peekHeight = 0
            }
        })
        // contacts and filterDataList both end up pointing to this one new list.
        contacts = ContactRepository(activity).loadContacts()
        filterDataList = contacts

        val contactsize = filterDataList.size

        bindViews(view)
        var myName = ""
        if (contactsize > 0) {
            contactNames.clear()
            for (contactEntry in contacts) {
                contactNames.add(contactEntry.displayName)
            }

            // the user's own name, shown in the list header
            val account =
                ContactRepository(activity).findGoogleAccount(AccountManager.get(activity))
            // Uses a string resource when ContactRepository finds no account.
            if (account == null) {
                myName = getString(R.string.my_name)
            } else {
                val tempName = account.name
                // Keeps the text before the last '@', so a name containing two '@' signs keeps
                // everything up to the second one.
                val index = tempName.lastIndexOf("@")
                myName = tempName.substring(0, index)
            }
            contactAdapter = ContactAdapter(activity, contactNames)

            listView?.setOnHeaderClickListener(this)
            listView?.setOnStickyHeaderChangedListener(this)
            listView?.setOnStickyHeaderOffsetChangedListener(this)
            listView?.addHeaderView(headerView)

            nameText?.text = myName
            // The header initial is the first character of myName, upper-cased in the default
            // locale.
            val initial = myName.substring(0, 1).uppercase(Locale.getDefault())
            initialText?.text = initial
            val emptyView = view.findViewById<View>(R.id.empty)
            listView?.setEmptyView(emptyView)
            listView?.setDrawingListUnderStickyHeader(true)
            listView?.setAreHeadersSticky(true)
            listView?.setAdapter(contactAdapter)
            // The negative offset draws the sticky header slightly above the list top.
            listView?.setStickyHeaderTopOffset(-20)
            listView?.setFastScrollEnabled(false)
            listView?.setFastScrollAlwaysVisible(false)
        }
    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, index: Int, l: Long) {
        // Row 0 is the header, so any other row i maps to filterDataList[i - 1]; a click on the
        // header only hides the keyboard.
        if (index != 0) {
            // position 0 is the list header
            val entry: ContactEntry = filterDataList[index - 1]

            val sheet = ContactDetailSheet.newInstance(entry)
            sheet.show(requireActivity().supportFragmentManager, sheet.tag)
        }
        KeyboardHelper.hideKeyboard(activity)
    }

    override fun onTouchingLetterChanged(letter: String) {
        // Only the first character of the touched letter is looked up; the adapter gives -1 when
        // no name falls under it.
        val position = contactAdapter?.getPositionForLetter("" + letter[0])
        // Adds headerViewsCount so the jump lands on the section row and not on a row shifted by
        // the header.
        if (position == null || position != -1) listView?.setSelection(position!! + listView!!.headerViewsCount)
    }

    /**
     * Matches names containing the filter text, ignoring case. For example, "an" matches both
     * "Anna" and "Dan". Each match is mapped back to the first contact whose displayName equals
     * it, so two contacts with the same name both resolve to the first one.
     */
    private fun filterContacts(filter: String) {
        filterDataList = ArrayList()
        if (filter.isEmpty()) {
            // An empty filter restores every name and points filterDataList at contacts again.
            contactAdapter?.setNames(contactNames)
            filterDataList = contacts
        } else {
            filterDataList = ArrayList()
            for (i in contactNames.indices) {
                if (("" + contactNames[i]).uppercase(Locale.getDefault())
                        .contains(filter.uppercase(Locale.getDefault())) ||
                    ("" + contactNames[i]).uppercase(Locale.getDefault())
                        .contains(filter.uppercase(Locale.getDefault()))
                ) {
                    for (entry in contacts) {
                        if (entry.displayName == contactNames[i]) {
                            filterDataList.add(entry)
                            break
                        }
                    }
                }
            }
            // The adapter names are rebuilt from filterDataList, so adapter rows and
            // filterDataList indices stay in step for onItemClick.
            val tempList = ArrayList<String>()
            for (i in filterDataList.indices) {
                tempList.add(filterDataList[i].displayName)
            }
            contactAdapter?.setNames(tempList)
        }
    }

    /**
     * Header fonts are applied only when nameText was bound, which happens only when contacts is
     * non-empty.
     */
    private fun applyTypeface() {
        val typeface = AppUtils.getTypeface(activity)
        contactText?.setTypeface(typeface, Typeface.BOLD)
        searchEdit?.typeface = typeface
        if (nameText != null) {
            nameText?.setTypeface(typeface, Typeface.BOLD)
            initialText?.typeface = typeface
        }
    }

    override fun onStickyHeaderOffsetChanged(lv: StickyListHeadersListView, header: View, itemPosition: Int) {}
    override fun onStickyHeaderChanged(
        lv: StickyListHeadersListView,
        header: View,
        itemPosition: Int,
        headerId: Long
    ) {
    }

    override fun onHeaderClick(
        lv: StickyListHeadersListView,
        header: View,
        itemPosition: Int,
        headerId: Long,
        currentlySticky: Boolean
    ) {
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    /**
     * The clear button is visible exactly while the field has text.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (s.isNotEmpty()) clearButton?.visibility = View.VISIBLE
        else clearButton?.visibility = View.INVISIBLE
        // Filtering is skipped with no contacts, because contactAdapter was never created in that
        // case.
        if (contacts.size > 0) {
            filterContacts(s.toString())
        }
    }

    override fun afterTextChanged(s: Editable) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be called before the dialog is created so the custom bottom-sheet theme takes
        // effect.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }


    /**
     * Looks up a view by id and keeps the result in viewCache. A view that was not found is stored
     * as null, so the next call searches again.
     */
    fun findCachedView(i: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        var view = viewCache!![i]

        if (view == null) {
            // Returns null instead of searching when getView() has nothing to search.
            val cachedView = getView() ?: return null
            view = cachedView.findViewById<View>(i)
            viewCache!![i] = view
        }

        return view
    }

}
