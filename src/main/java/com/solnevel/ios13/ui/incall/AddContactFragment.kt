/*
 * A bottom-sheet form for creating a contact from a name, phone and email field. onCreate sets the
 * sheet style, onCreateView inflates the layout, and onViewCreated forces the sheet fully open
 * before initViews binds the fields and routes Done and Cancel to onClick. On Done the input is
 * checked, turned into a ContactEntry and saved through ContactRepository. A toast reports the
 * result, and the sheet closes only when the save succeeds. The keyboard is hidden after every
 * click.
 */
package com.solnevel.ios13.ui.incall

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.solnevel.ios13.R
import com.solnevel.ios13.f.ContactEntry
import com.solnevel.ios13.f.ContactRepository
import com.solnevel.ios13.util.AppUtils
import com.solnevel.ios13.util.KeyboardHelper

class AddContactFragment : BottomSheetDialogFragment(), View.OnClickListener{

    companion object {
        fun newInstance(): AddContactFragment {
            return AddContactFragment()
        }
    }

    /**
     * These lateinit views are assigned only in initViews, so reading them before onViewCreated
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var nameLabel: TextView
    private lateinit var emailInput: EditText
    private lateinit var nameInput: EditText
    private lateinit var phoneInput: EditText

    private lateinit var titleView: TextView

    private lateinit var cancelView: TextView
    private lateinit var doneView: TextView

    /**
     * This must run after initViews has bound every field. Only the title is set bold; the rest
     * get the plain typeface. activity!! throws if the fragment is detached.
     */
    private fun applyTypeface() {

        val tf = AppUtils.getTypeface(activity!!)
        titleView.setTypeface(tf, Typeface.BOLD)
        emailInput.setTypeface(tf)
        nameInput.setTypeface(tf)
        phoneInput.setTypeface(tf)
        doneView.setTypeface(tf)
        cancelView.setTypeface(tf)
        nameLabel.setTypeface(tf)
    }

    /**
     * Registering this fragment as the listener for both Done and Cancel means onClick must tell
     * them apart by view id.
     */
    private fun initViews(view: View) {
        nameLabel = view.findViewById<TextView>(R.id.ivName)
        emailInput = view.findViewById<EditText>(R.id.etEmail)
        nameInput = view.findViewById<EditText>(R.id.etFullName)
        phoneInput = view.findViewById<EditText>(R.id.etTel)
        cancelView = view.findViewById<TextView>(R.id.tvCancel)
        doneView = view.findViewById<TextView>(R.id.tvDone)
        doneView.setOnClickListener(this)
        cancelView.setOnClickListener(this)
        titleView = view.findViewById(R.id.tvNewContact)
        applyTypeface()
    }

    private fun dismissSheet(){
        dismiss()


    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_contact, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The listener is never removed, so every layout pass sets the EXPANDED state and a zero
        // peek height again.
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

            override fun onGlobalLayout() {
                // design_bottom_sheet is the id of the FrameLayout that the Material
                // BottomSheetDialog wraps its content in, and BottomSheetBehavior.from needs that
                // view.
                val dialog = this@AddContactFragment.dialog as BottomSheetDialog?
                val bottomSheet = dialog!!.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout
                val behavior = BottomSheetBehavior.from(bottomSheet)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                behavior.peekHeight = 0
            }

        })
        initViews(view)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to be called before the dialog is created, which is why it sits in onCreate
        // and not in onViewCreated.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onClick(v: View) {

        when(v.id){

            R.id.tvCancel -> dismissSheet()
            R.id.tvDone-> {
                // The form is rejected only when both name and phone are empty. For example, name
                // "" with phone "555" passes, and so does a name made only of spaces.
                if(nameInput.text.toString() == "" && phoneInput.text.toString() == ""){
                    Toast.makeText(activity, getString(R.string.msg_empty_name_number), Toast.LENGTH_SHORT)
                            .show()
                } else {
                    val repository = ContactRepository(activity!!)
                    // The phone text is always wrapped in a one-item list, even when empty. For
                    // example, name "Ann" with no phone stores the list [""].
                    val newContact = ContactEntry(0, null, nameInput.text.toString(),
                            arrayListOf(phoneInput.text.toString()), false, emailInput.text.toString(), 0L, null)
                    // If addContact returns false, the sheet stays open with the input intact so
                    // the user can retry.
                    if(repository.addContact(newContact)){
                        Toast.makeText(activity, getString(R.string.add_contact_success), Toast.LENGTH_SHORT)
                                .show()
                        dismissSheet()
                    } else {
                        Toast.makeText(activity, getString(R.string.err_add_contact), Toast.LENGTH_SHORT)
                                .show()
                    }
                }
            }
        }

        // This runs for every click, Cancel included, after any dismiss has been requested.
        KeyboardHelper.hideKeyboard(activity!!)
    }
}
