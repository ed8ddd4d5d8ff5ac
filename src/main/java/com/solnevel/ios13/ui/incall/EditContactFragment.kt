/*
 * Shows a bottom sheet that edits one contact passed in through the fragment arguments under
 * "key_contact". onCreate sets the sheet theme, onCreateView inflates the layout, and
 * onViewCreated binds the views before it fills the name, email and first phone from the
 * ContactEntry. Cancel, Delete and Done are all handled in onClick, and each goes through the
 * ContactRepository held in contactManager. Done writes the edited fields back into the same
 * ContactEntry before updating it, so the ContactDetailSheet opened afterwards gets the edited
 * values. After any click the soft keyboard is hidden.
 */
package com.solnevel.ios13.ui.incall

import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import com.contact.utilAdsLock.AdCallback
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.solnevel.ios13.R
import com.solnevel.ios13.customview.SideBar
import com.solnevel.ios13.f.ContactEntry
import com.solnevel.ios13.f.ContactRepository
import com.solnevel.ios13.util.AppUtils
import com.solnevel.ios13.util.KeyboardHelper

class EditContactFragment : BottomSheetDialogFragment() , View.OnClickListener {

    private lateinit var cancelButton: TextView

    private lateinit var doneButton: TextView

    private lateinit var nameInitial: TextView

    private lateinit var deleteButton: TextView

    private lateinit var fullNameInput: EditText

    private lateinit var telInput: EditText

    private lateinit var emailInput: EditText

    private lateinit var emailView: TextView

    private lateinit var contactManager: ContactRepository

    /**
     * Filled only in onViewCreated; Done edits this object in place rather than building a new
     * one.
     */
    private lateinit var contact: ContactEntry

    /**
     * Needs bindViews to have assigned every view first, since each field is lateinit and reading
     * one unassigned throws.
     */
    private fun applyTypefaces() {
        val typeface = AppUtils.getTypeface(requireActivity())
        cancelButton.setTypeface(typeface)
        doneButton.setTypeface(typeface)
        nameInitial.setTypeface(typeface, Typeface.BOLD)
        fullNameInput.setTypeface(typeface, Typeface.BOLD)
        telInput.setTypeface(typeface, Typeface.BOLD)
        emailView.setTypeface(typeface)
        emailInput.setTypeface(typeface, Typeface.BOLD)
        deleteButton.setTypeface(typeface)
    }

    /**
     * Hands the current contact to ContactDetailSheet on the activity's fragment manager, so
     * Cancel and Done both lead back to the detail view.
     */
    private fun showContactDialog() {
        val dialog = ContactDetailSheet.newInstance(contact)
        dialog.show(requireActivity().supportFragmentManager, dialog.tag)
    }

    private fun bindViews(view: View) {
        emailView = view.findViewById(R.id.email)
        cancelButton = view.findViewById(R.id.tvCancel)
        deleteButton = view.findViewById(R.id.tvDelete)
        doneButton = view.findViewById(R.id.tvDone)
        nameInitial = view.findViewById(R.id.ivName)
        fullNameInput = view.findViewById(R.id.etFullName)
        telInput = view.findViewById(R.id.etTel)
        emailInput = view.findViewById(R.id.etEmail)

        cancelButton.setOnClickListener(this)
        deleteButton.setOnClickListener(this)
        doneButton.setOnClickListener(this)

        // Runs last because it reads the views assigned above.
        applyTypefaces()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_edit_contact, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The listener is never removed, so every layout pass sets the sheet to expanded again
        // with a peek height of 0.
        view.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        val dialog = requireDialog() as BottomSheetDialog
                        val bottomSheet = dialog.findViewById(R.id.design_bottom_sheet) as FrameLayout?
                        val behavior = BottomSheetBehavior.from(bottomSheet!!)
                        behavior.state = BottomSheetBehavior.STATE_EXPANDED
                        behavior.peekHeight = 0
                    }
                }
        )


        bindViews(view)
        contactManager = ContactRepository(requireActivity())

        // Requires creation through newInstance, which stores the contact under this key;
        // otherwise the !! or the cast throws.
        contact = arguments!!.getSerializable("key_contact") as ContactEntry
        // R.string.sharp stays as the initial unless the name's first letter, uppercased, is one
        // of SideBar.LETTERS. For example, "anna" shows "A".
        nameInitial.setText(R.string.sharp)
        contact.run {
            if (!TextUtils.isEmpty(displayName)) {
                fullNameInput.setText(displayName)
                // Taking one character is possible here because the emptiness check above has
                // already passed.
                var ch = displayName?.substring(0, 1)?.toUpperCase()!!

                if (SideBar.LETTERS.any { it.equals(ch) }) {
                    nameInitial.setText(ch)
                }
            }
            if (!TextUtils.isEmpty(email)) {
                emailInput.setText(email)
            }
            if (phones != null) {
                // Only the first number in phones is shown and edited.
                telInput.setText(phones!![0])
            }
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tvCancel -> {
                dismiss()
                showContactDialog()
            }
            R.id.tvDelete -> {
                // Shows the success toast and starts the dismissal only when deleteContact returns
                // true; on false the sheet stays open.
                if (contactManager.deleteContact(contact.id)) {
                    Toast.makeText(activity, getString(R.string.msg_delete_successful), Toast.LENGTH_SHORT).show()
                    dismissWithAd()
                } else
                    Toast.makeText(activity, getString(R.string.msg_delete_failed), Toast.LENGTH_SHORT).show()
            }
            R.id.tvDone -> {
                // Done replaces the whole phone list with a single entry holding the field text,
                // even when that text is empty.
                var numbers = ArrayList<String>()
                numbers.add(telInput.text.toString())

                contact!!.run {
                    phones = numbers
                    email = emailInput.text.toString()
                    displayName = fullNameInput.text.toString()

                    // A new ContactRepository on the current activity replaces the one created in
                    // onViewCreated.
                    contactManager = ContactRepository(requireActivity())
                    if (contactManager.updateContact(this))
                        Toast.makeText(activity, getString(R.string.msg_update_successful), Toast.LENGTH_SHORT).show()
                    else
                        Toast.makeText(activity, getString(R.string.msg_update_failed), Toast.LENGTH_SHORT).show()

                    // dismiss() runs only when the ad callback reports onComplete, but showContactDialog
                    // runs right away without waiting for it.
                    dismissWithAd()
                    showContactDialog()
                }
            }
        }

        // Runs after every click, including those that dismiss the sheet.
        KeyboardHelper.hideKeyboard(requireActivity())
    }

    /**
     * Dismissal is deferred until AppUtils.showAd calls onComplete on the callback.
     */
    fun dismissWithAd() {

        AppUtils.showAd(requireActivity(), object : AdCallback {
            override fun onComplete() {
                dismiss()
            }
        })
    }

    companion object {

        /**
         * Keeping the contact in the arguments Bundle lets a recreated fragment read it again in
         * onViewCreated.
         */
        fun newInstance(contact: ContactEntry): EditContactFragment {
            val fragment = EditContactFragment()

            val arguments = Bundle()

            arguments.putSerializable("key_contact", contact)
            fragment.arguments = arguments

            return fragment
        }

    }
}
