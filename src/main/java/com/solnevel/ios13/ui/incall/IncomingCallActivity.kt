package com.solnevel.ios13.ui.incall

import android.app.KeyguardManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.telecom.Call
import android.telephony.PhoneNumberUtils
import android.view.View
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.solnevel.ios13.ui.incall.CallManager
import com.solnevel.ios13.R
import com.solnevel.ios13.f.ContactRepository
import com.solnevel.ios13.util.CallHelper
import com.solnevel.ios13.util.NotificationHelper
import com.solnevel.ios13.util.PreferenceStore
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import java.util.concurrent.TimeUnit

/**
 * The screen finishes when the number is blocked, when the call is declined, ended or answered.
 */
class IncomingCallActivity : AppCompatActivity(), View.OnClickListener {
    private var phoneNumber = ""
    private var contactName = ""
    private val disposables = CompositeDisposable()
    private val tvNumber get() = findViewById<TextView>(R.id.tvNumber)
    private val tvRingingCallTypePhone get() = findViewById<TextView>(R.id.tvRingingCallTypePhone)
    private val ivUser get() = findViewById<ImageView>(R.id.ivUser)
    private val btn_layout_ringingcall_accept get() = findViewById<View>(R.id.btn_layout_ringingcall_accept)
    private val btn_layout_ringingcall_deceline get() = findViewById<View>(R.id.btn_layout_ringingcall_deceline)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_incoming_call)
        setupButtons()
        bindCallerInfo()

        // blocked numbers are stored joined by "_"
        val storage = PreferenceStore.Companion.create(this)
        // A missing key gives "", which means no blocked entries. Trailing empty pieces are
        // dropped, so "123_456_" becomes ["123", "456"].
        var block = storage.blockNumbers ?: ""
        var currentBlock = block.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (s in currentBlock) {
            // PhoneNumberUtils.compare matches numbers loosely, so formatting differences still
            // count as a match.
            if (PhoneNumberUtils.compare(s, phoneNumber)) {
                CallHelper.endOngoingCall()
                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val km = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        // The window flags follow the lock state, which is checked again on every resume because
        // it can change while the screen is paused.
        if (km.inKeyguardRestrictedInputMode()) {
            this.window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        } else {
            this.window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // bind caller number and name
    private fun bindCallerInfo() {
        // The "number" extra is preferred. Otherwise the data URI's scheme-specific part is used,
        // so "tel:5551234" gives "5551234". With neither, the method returns and leaves the views
        // unset.
        var intentNumber: String?
        intentNumber = if (intent.hasExtra("number")) {
            intent.getStringExtra("number")
        } else {
            intent.data?.schemeSpecificPart ?: return
        }
        phoneNumber = intentNumber!!
        var intentName: String?
        intentName = if (intent.hasExtra("name")) {
            intent.getStringExtra("name")
        } else {
            // Without a "name" extra, the name comes from a lookup by number.
            CallHelper.lookupContactName(contentResolver, phoneNumber)
        }
        contactName = intentName!!
        val detail = ContactRepository(this).findContactByNumber(phoneNumber)
        if (detail != null) {
            // A known name is shown with the "mobile" label. Otherwise the raw number is shown as
            // "unknown".
            if (detail.displayName != null) {
                tvNumber!!.setText(detail.displayName)
                tvRingingCallTypePhone!!.setText(R.string.mobile)
            } else {
                tvNumber!!.text = phoneNumber
                tvRingingCallTypePhone!!.setText(R.string.unknown)
            }
            val uri = detail.photoUri
            // The photo is shown only for a non-empty URI. INVISIBLE keeps the space it takes in
            // the layout.
            if (uri != null && uri.isNotEmpty()) {
                ivUser!!.visibility = View.VISIBLE
                Glide.with(this).load(uri).dontAnimate().into(ivUser)
            } else {
                ivUser!!.visibility = View.INVISIBLE
            }
        } else {
            tvNumber!!.text = phoneNumber
            tvRingingCallTypePhone!!.setText(R.string.unknown)
        }
    }

    private fun setupButtons() {
        btn_layout_ringingcall_accept!!.setOnClickListener(this)
        btn_layout_ringingcall_accept!!.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_call))
        btn_layout_ringingcall_deceline!!.setOnClickListener(this)
        btn_layout_ringingcall_deceline!!.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_deceline))
    }

    override fun onClick(view: View?) {
        if (view == btn_layout_ringingcall_deceline) {
            CallHelper.endOngoingCall()
            showEndingState()
        } else if (view == btn_layout_ringingcall_accept) {
            CallManager.INSTANCE.answerCall()
        }
    }

    /**
     * The number blinks with a 70 ms fade that reverses without end, and the screen closes after
     * 500 ms.
     */
    private fun showEndingState() {
        tvRingingCallTypePhone!!.text = getString(R.string.ending)
        val anim: Animation = AlphaAnimation(0.0f, 1.0f)
        anim.duration = 70
        anim.startOffset = 20
        anim.repeatMode = Animation.REVERSE
        anim.repeatCount = Animation.INFINITE
        tvNumber!!.startAnimation(anim)
        tvNumber!!.setTextColor(Color.RED)
        Handler().postDelayed(object : Runnable {
            override fun run() {
                finish()
            }
        }, 500)
    }

    /**
     * Both subscriptions are collected in disposables, and a restart replaces the earlier pair. The
     * first reacts to Call.STATE_DISCONNECTED and the second to Call.STATE_ACTIVE.
     */
    override fun onStart() {
        super.onStart()
        disposables.clear()
        val ended = CallManager.INSTANCE.stateSubject.filter(EndedStatePredicate).delay(800, TimeUnit.MILLISECONDS).firstElement().subscribe(object : Consumer<Int> {
            override fun accept(integer: Int) {
                runOnUiThread(object : Runnable {
                    override fun run() {
                        // runOnUiThread keeps the view update on the main thread, whichever thread
                        // delivers the event.
                        tvRingingCallTypePhone!!.setText(R.string.ending)
                    }
                })
                finish()
            }
        })
        disposables.add(ended)
        val answered = CallManager.INSTANCE.stateSubject.filter(AnsweredStatePredicate).delay(1, TimeUnit.SECONDS).firstElement().subscribe(object : Consumer<Int> {
            override fun accept(integer: Int) {
                openCallScreen()
            }
        })
        disposables.add(answered)
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
    }

    private object EndedStatePredicate : Predicate<Int> {
        override fun test(integer: Int): Boolean {
            return integer == Call.STATE_DISCONNECTED
        }
    }

    private object AnsweredStatePredicate : Predicate<Int> {
        override fun test(integer: Int): Boolean {
            return integer == Call.STATE_ACTIVE
        }
    }

    /**
     * Order matters here: stop the incoming-call service, show the call screen with the stored
     * name and number, clear notifications, then close.
     */
    private fun openCallScreen() {
        IncomingCallService.stopIncomingCall(this)
        CallHelper.showOutgoingCall(this, contactName, phoneNumber)
        NotificationHelper.cancelAll(this)
        finish()
    }
}
