/*
 * Shows one contact's details in a bottom sheet and routes taps to share, edit, favorite, SMS,
 * call, email and block actions. onCreate sets the dialog theme, onCreateView reads the contact
 * argument and wires listeners through bindViews, and onViewCreated fills in the name, the photo
 * or initial, the first phone number and the block label. The block list is one preference string
 * of numbers, each followed by "_", and it is read and rewritten whole on every toggle. Closing
 * from the back row waits for an ad callback before dismissing.
 */
package com.solnevel.ios13.ui.incall

import android.graphics.Typeface
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.contact.utilAdsLock.AdCallback
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.solnevel.ios13.R
import com.solnevel.ios13.customview.SideBar
import com.solnevel.ios13.f.ContactEntry
import com.solnevel.ios13.util.AppUtils
import com.solnevel.ios13.util.CallHelper
import com.solnevel.ios13.util.PreferenceStore

import de.hdodenhof.circleimageview.CircleImageView

class ContactDetailSheet : BottomSheetDialogFragment(), View.OnClickListener {
    private var contact: ContactEntry? = null
    private var mobileTextView: TextView? = null
    private var allContactTextView: TextView? = null
    private var nameInitialTextView: TextView? = null
    private var contactNameTextView: TextView? = null
    private var telTextView: TextView? = null
    private var shareTextView: TextView? = null
    private var tvAddFavorite: TextView? = null
    private var tvEdit: TextView? = null
    private var llBack: LinearLayout? = null
    private var contactImageView: CircleImageView? = null
    private var blockTextView: TextView? = null
    /**
     * Raw copy of the stored block string; onClick rebuilds it from scratch before saving it back.
     */
    private var blockList = ""
    /**
     * True when the first phone matches a stored entry. onClick resets it and reuses it to mean
     * "was in the list before this tap".
     */
    private var blockNumber = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_detail_contact, container, false)
        // The key must match the one newInstance writes, and arguments!! throws if the sheet was
        // built without that bundle.
        contact = arguments!!.getSerializable("key_contact") as ContactEntry?

        bindViews(view)

        // Default label; onViewCreated switches it to unblock when the number is already stored.
        blockTextView?.setText(R.string.block_contact)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The listener is never removed, so it runs on every layout pass and keeps forcing the
        // sheet open with no collapsed peek height.
        view.viewTreeObserver.addOnGlobalLayoutListener {
            val d = requireDialog() as BottomSheetDialog
            val bottomSheet = d.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            val behavior = BottomSheetBehavior.from(bottomSheet!!)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.peekHeight = 0
        }

        val preferences = PreferenceStore.Companion.create(context!!)
        blockList = preferences.blockNumbers

        // Blocked numbers are stored joined by "_"
        val numbers = blockList.split(("_").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // Splitting "123_456_" gives "123", "456", "" and dropLastWhile removes the trailing empty
        // piece. Only phones[0] is checked, and PhoneNumberUtils.compare matches loosely, so
        // separators such as spaces or dashes do not prevent a match.
        if (contact?.phones != null && contact!!.phones[0].isNotEmpty()) {
            for (number in numbers) {
                if (PhoneNumberUtils.compare(number, contact!!.phones[0])) {
                    blockTextView?.setText(R.string.unblock)
                    blockNumber = true
                    break
                }
            }
        }

        contactNameTextView?.text = contact?.displayName
        // An empty name gives "" and a null name gives null, and neither equals any letter, so the
        // "#" default below stays.
        val nameInitial = contact?.displayName?.take(1)?.toUpperCase()
        // The photo and the initial are shown one at a time: a photo hides the initial view, and
        // no photo hides the image view.
        if (contact?.photoUri != null) {
            contactImageView?.visibility = View.VISIBLE
            Glide.with(activity!!).load(contact?.photoUri).dontAnimate().into(contactImageView!!)
            nameInitialTextView?.visibility = View.GONE
        } else {
            nameInitialTextView?.visibility = View.VISIBLE
            contactImageView?.visibility = View.GONE
        }
        // "#" stays as the initial unless the uppercased first character is one of
        // SideBar.LETTERS. For example, "9 Lives" shows "#" and "anna" shows "A".
        nameInitialTextView?.setText(R.string.sharp)
        for (letter in SideBar.LETTERS) {
            if (letter == nameInitial) {
                nameInitialTextView?.text = nameInitial
                break
            }
        }
        // The call branch in onClick reads this text back, so "" here is what marks a contact
        // without phones as having no number.
        telTextView?.text = if (contact?.phones != null) contact!!.phones[0] else ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // DialogFragment applies the style when it creates its dialog, so this call has to happen
        // in onCreate, before that point.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onClick(v: View) {
        // Listeners are dispatched by view id; ivVideo has no listener because bindViews only
        // disables it.
        when (v.id) {
            R.id.tvShare -> if (contact?.phones != null) {
                AppUtils.share(context, contact!!.phones[0], getString(R.string.share_contact))
            } else {
                Toast.makeText(activity, getString(R.string.no_phone_number), Toast.LENGTH_SHORT).show()
            }
            R.id.tvEdit -> {
                val editContactFragment = EditContactFragment.newInstance(contact!!)
                editContactFragment.show(activity!!.supportFragmentManager, editContactFragment.tag)
            }
            R.id.tvAddFavorite -> {
                Toast.makeText(activity, getString(R.string.successful), Toast.LENGTH_SHORT).show()
                val pref = PreferenceStore.Companion.create(context!!)
                // Favorites are stored by the contact's id as a string, and the success toast is
                // shown before the write.
                pref.addFavorite(contact!!.id.toString())
            }
            R.id.ivSms, R.id.tvSendMessage -> sendSms()
            R.id.llBack -> dismissWithAd()

            R.id.ivCall, R.id.tvTel -> {
                // This checks the label text, not the contact, so it depends on onViewCreated
                // having set telTextView.
                if (telTextView?.text == "") {
                    Toast.makeText(activity, getString(R.string.no_phone_number), Toast.LENGTH_SHORT).show()
                } else {
                    CallHelper.dialNumber(activity, contact!!.phones[0])
                }
            }
            R.id.ivMail -> if (contact?.email != null && contact?.email != "") {
                AppUtils.sendEmail(context, contact!!.email, getString(R.string.send_email))
            } else {
                Toast.makeText(activity, getString(R.string.no_email_address), Toast.LENGTH_SHORT).show()
            }
            // Toggles the block state. Take a stored "111_222_" with phone "222": the pieces are
            // "111" and "222", "222" matches, blockNumber becomes true, and "111_" is saved. With
            // phone "333" nothing matches and "111_222_333_" is saved.
            R.id.tvBlock -> if (contact?.phones != null && contact!!.phones[0].isNotEmpty()) {
                blockNumber = false
                blockList = PreferenceStore.Companion.create(context!!).blockNumbers
                val strings = blockList.split(("_").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // Cleared so that only the entries that do not match are copied back, which drops
                // every stored form of this number.
                blockList = ""
                blockTextView?.setText(R.string.block_contact)
                for (s in strings) {
                    if (PhoneNumberUtils.compare(s, contact!!.phones[0])) {
                        blockNumber = true
                    } else {
                        blockList += "${s}_"
                    }
                }
                // blockNumber now means the number was just removed; otherwise it was absent and
                // gets appended.
                if (blockNumber) {
                    blockTextView?.setText(R.string.block_number)
                } else {
                    blockTextView?.setText(R.string.unblock)
                    blockList = "$blockList" + contact!!.phones[0] + "_"
                }
                // Overwrites the whole stored string, which replaces the earlier list.
                PreferenceStore.Companion.create(context!!).blockNumbers = blockList
            } else {
                Toast.makeText(activity, getString(R.string.no_phone_number), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun sendSms() {
        if (contact?.phones != null) {
            // Both a null and an empty first entry lead to the same toast as a missing phone list.
            if (contact!!.phones[0] != null && contact!!.phones[0].isNotEmpty()) {
                AppUtils.sendSms(context, contact!!.phones[0])
            } else {
                Toast.makeText(activity, getString(R.string.no_phone_number), Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(activity, getString(R.string.no_phone_number), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Runs from onCreateView, so every field is bound before onViewCreated reads it.
     */
    private fun bindViews(view: View) {
        mobileTextView = view.findViewById(R.id.tvMobile)
        allContactTextView = view.findViewById(R.id.tvAllContact)
        nameInitialTextView = view.findViewById(R.id.ivName)
        contactNameTextView = view.findViewById(R.id.tvName)
        telTextView = view.findViewById(R.id.tvTel)
        shareTextView = view.findViewById(R.id.tvShare)
        tvAddFavorite = view.findViewById(R.id.tvAddFavorite)
        tvEdit = view.findViewById(R.id.tvEdit)
        llBack = view.findViewById(R.id.llBack)
        contactImageView = view.findViewById(R.id.ivUser)
        blockTextView = view.findViewById(R.id.tvBlock)
        val ivSms = view.findViewById<ImageView>(R.id.ivSms)
        val ivCall = view.findViewById<ImageView>(R.id.ivCall)
        val ivMail = view.findViewById<ImageView>(R.id.ivMail)
        val ivVideo = view.findViewById<ImageView>(R.id.ivVideo)
        // Disabled and given no listener, so onClick never receives this id.
        ivVideo.setEnabled(false)
        tvEdit?.setOnClickListener(this)
        llBack?.setOnClickListener(this)
        telTextView?.setOnClickListener(this)
        shareTextView?.setOnClickListener(this)
        view.findViewById<View>(R.id.tvSendMessage).setOnClickListener(this)
        tvAddFavorite?.setOnClickListener(this)
        blockTextView?.setOnClickListener(this)
        ivCall.setOnClickListener(this)
        ivSms.setOnClickListener(this)
        ivMail.setOnClickListener(this)
        // Runs last because it sets fonts on the fields assigned above.
        applyFonts()
    }

    private fun applyFonts() {
        // One typeface from AppUtils is used throughout; only the name and the phone number are
        // also made bold.
        val mediumFont = AppUtils.getTypeface(activity)
        allContactTextView?.typeface = mediumFont
        tvEdit?.typeface = mediumFont
        contactNameTextView?.setTypeface(mediumFont, Typeface.BOLD)
        nameInitialTextView?.typeface = mediumFont
        mobileTextView?.typeface = mediumFont
        telTextView?.setTypeface(mediumFont, Typeface.BOLD)
        shareTextView?.typeface = mediumFont
        tvAddFavorite?.typeface = mediumFont
    }

    /**
     * Back is only carried out from the ad callback. If onComplete is never called, the sheet
     * stays open.
     */
    fun dismissWithAd() {
        // The sheet is not dismissed here; dismissal only happens in onComplete.
        AppUtils.showAd(activity, object : AdCallback {
            override fun onComplete() {
                goBack()
            }
        })
    }

    // Runs once the ad has finished
    private fun goBack() {
        dismiss()
    }

    companion object {

        /**
         * Puts the contact under the "key_contact" key that onCreateView reads; the sheet needs
         * this argument bundle to open.
         */
        fun newInstance(contact: ContactEntry): ContactDetailSheet {
            val contactDetailSheet = ContactDetailSheet()
            val args = Bundle()
            args.putSerializable("key_contact", contact)
            contactDetailSheet.arguments = args
            return contactDetailSheet
        }
    }
}
