/*
 * Runs the in-call keypad as an expanded bottom sheet and sends DTMF tones through CallManager.
 * Key taps append to dialedNumber and then set the field's text, and the fragment's own
 * TextWatcher reacts to that text change to play the tone. The delete button removes one character
 * on a click and clears everything on a long press. It is shown only while there is something to
 * delete. The end-call button tells EndCallListener and dismisses. Views are looked up through
 * findCachedViewById, whose cache is emptied in onDestroyView, and onResume resets the number each
 * time the sheet comes back.
 */
package com.solnevel.ios13.ui.incall

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.solnevel.ios13.R
import com.solnevel.ios13.customview.FontIosTextView
import com.solnevel.ios13.util.AppUtils

/**
 * In-call keypad. Pressed keys build dialedNumber, the field shows at most its last 15 characters,
 * and a DTMF tone plays whenever dialedNumber grows.
 */
class KeypadFragment : BottomSheetDialogFragment() , TextWatcher {

    /**
     * The full typed sequence; the field only ever shows it or its shortened form.
     */
    private var dialedNumber: String = ""
    /**
     * Assigned only when dialedNumber is longer than 15, as "..." plus its last 15 characters.
     */
    private var displayNumber: String = ""
    // dialedNumber's length at the last text change; 0 once the field is cleared.
    private var tonedLength = 0
    /**
     * Set only through newInstance, not kept in the arguments, and nulled in onDetach().
     */
    private var listener: EndCallListener? = null
    /**
     * Reused across the setup loop, so after onViewCreated it holds the last key, the sharp
     * button.
     */
    private var btn: FontIosTextView? = null
    /**
     * Keyed by view id; entries belong to the current view hierarchy only.
     */
    private val viewCache = HashMap<Int, View?>()
    /**
     * Twelve keys; each key's own label text is what gets appended to dialedNumber.
     */
    private val buttonIds = intArrayOf(R.id.btnNum1,
            R.id.btnNum2,
            R.id.btnNum3,
            R.id.btnNum4,
            R.id.btnNum5,
            R.id.btnNum6,
            R.id.btnNum7,
            R.id.btnNum8,
            R.id.btn_num9,
            R.id.btnNum0,
            R.id.btn_star,
            R.id.btnSharp
    )

    override fun onDestroyView() {
        super.onDestroyView()
        // Emptying the cache keeps views from a destroyed hierarchy from being handed out after
        // the view is recreated.
        clearFindViewByIdCache()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_keypad_incall, container, false)!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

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

        val edit = findCachedViewById(R.id.tvNumber) as FontIosTextView
        // Cleared before this fragment is added as TextWatcher below, so this change plays no
        // tone.
        edit.text = ""
        val tf = AppUtils.getTypeface(activity)

        (findCachedViewById(R.id.tvNumber) as FontIosTextView).setTypeface(tf)
        (findCachedViewById(R.id.tvNumber) as FontIosTextView).addTextChangedListener(this)
        (findCachedViewById(R.id.ivEndCall) as ImageView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // After onDetach, or for a fragment not made by newInstance, listener is null and
                // this call is skipped, but dismiss still runs.
                listener?.onEndCall()
                dismiss()
            }

        })

        var icon = 0
        (findCachedViewById(R.id.btnDelete) as ImageButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Drops the last character. For example, a 17-character number becomes 16 and the
                // field shows "..." plus its last 15.
                dialedNumber = dialedNumber.substring(0, dialedNumber.length - 1)
                if (dialedNumber.length > 15) {
                    displayNumber = dialedNumber.substring(dialedNumber.length - 15)
                    displayNumber = "..." + displayNumber
                    (findCachedViewById(R.id.tvNumber) as FontIosTextView).setText(displayNumber)
                } else
                    (findCachedViewById(R.id.tvNumber) as FontIosTextView).setText(dialedNumber)

                // Hides delete once nothing is left, which matches the state after a long press or
                // onResume.
                if (dialedNumber.length == 0)
                    (findCachedViewById(R.id.btnDelete) as ImageButton).visibility = View.INVISIBLE

            }
        })

        (findCachedViewById(R.id.btnDelete) as ImageButton).setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View?): Boolean {
                (findCachedViewById(R.id.tvNumber) as FontIosTextView).text = ""
                // The text is emptied first, so onTextChanged sees empty text, plays nothing and
                // sets tonedLength to 0.
                dialedNumber = ""

                (findCachedViewById(R.id.btnDelete) as ImageButton).visibility = View.INVISIBLE
                // Returning true consumes the press, so the single-character delete does not also
                // run.
                return true
            }
        })
        for (i in buttonIds.indices) {
            btn = view.findViewById(buttonIds[i])

            btn?.typeface = tf
            // Always picks R.drawable.ic_numpress, the only element of the array.
            icon = intArrayOf(R.drawable.ic_numpress)[0]
            btn?.setBackgroundResource(icon)

            btn?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    (findCachedViewById(R.id.btnDelete) as ImageButton).visibility = View.VISIBLE

                    // dialedNumber must grow before setText below, because onTextChanged compares
                    // its length with tonedLength to decide whether to play a tone.
                    dialedNumber += (view as FontIosTextView).text.toString()
                    if (dialedNumber.length > 15) {
                        displayNumber = dialedNumber.substring(dialedNumber.length - 15)
                        displayNumber = "..." + displayNumber

                        (findCachedViewById(R.id.tvNumber) as FontIosTextView).setText(displayNumber)
                    } else {
                        (findCachedViewById(R.id.tvNumber) as FontIosTextView).setText(dialedNumber)
                    }

                }
            })
        }

    }

    override fun onDetach() {

        super.onDetach()
        // A fragment recreated by the system gets no listener back, because it is not stored in
        // the arguments.
        listener = null
    }

    /**
     * Left empty; all TextWatcher work happens in onTextChanged.
     */
    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)

    }

    /**
     * Resets the field, dialedNumber and the delete button together so the three stay in step.
     */
    override fun onResume() {
        super.onResume()
        (findCachedViewById(R.id.tvNumber) as FontIosTextView).setText("")
        // The field is cleared before dialedNumber, so the text change is seen as a clear and
        // plays no tone.
        dialedNumber = ""
        (findCachedViewById(R.id.btnDelete) as ImageButton).visibility = View.INVISIBLE
    }

    // Finds a view under the fragment's root view, caching the result by id.
    fun findCachedViewById(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            // Before the view exists this returns null without caching anything.
            val root = getView() ?: return null
            view = root.findViewById(id)
            // A null lookup is stored too, but the null check above makes the next call look it up
            // again.
            viewCache[id] = view
        }
        return view
    }

    fun clearFindViewByIdCache() {
        viewCache.clear()
    }

    /**
     * Plays a tone only when dialedNumber got longer, using the text's last character. For
     * example, "12" to "123" plays '3'. The shown text stops growing at 18 characters, so its
     * length cannot tell. Deletes and clears play nothing.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (dialedNumber.length > tonedLength) {
            if (!TextUtils.isEmpty(s)) {
                // The tone is stopped right after it starts, so each key gives a short tone; with
                // no active call, neither call runs.
                CallManager.INSTANCE.call?.playDtmfTone(s.last())
                CallManager.INSTANCE.call?.stopDtmfTone()
            }
        }
        tonedLength = if (TextUtils.isEmpty(s)) 0 else dialedNumber.length
    }

    companion object {
        /**
         * The listener is set directly on the instance instead of being passed through a Bundle.
         */
        fun newInstance(listener: EndCallListener): KeypadFragment {
            val fragment = KeypadFragment()
            fragment.listener = listener
            return fragment
        }
    }


    /**
     * The host that creates the keypad implements this; onEndCall runs just before the sheet
     * dismisses itself.
     */
    interface EndCallListener {
        fun onEndCall()
    }
}
