/*
 * Drives the screen for an outgoing call. onCreate inflates the layout, and initialize wires the
 * buttons, disables the keyguard, fills the caller name, type and photo, and registers a receiver
 * that copies broadcast call time into the time label. onStart subscribes to
 * CallManager.INSTANCE.stateSubject twice. The first DIALING state shows the calling label one
 * second later. The first DISCONNECTED state, also one second later, runs the same ending sequence
 * as the decline button and the keypad's end-call callback. onDestroy re-enables the keyguard,
 * disposes the subscriptions and unregisters the receiver.
 */
package com.solnevel.ios13.ui.incall

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.solnevel.ios13.R
import com.solnevel.ios13.customview.FontIosButton
import com.solnevel.ios13.customview.FontIosCheckBox
import com.solnevel.ios13.customview.FontIosTextView
import com.solnevel.ios13.f.ContactRepository
import com.solnevel.ios13.util.AppUtils
import com.solnevel.ios13.util.CallHelper
import com.solnevel.ios13.util.KeyguardHelper

import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

import java.util.concurrent.TimeUnit

class OutGoingCallActivity :
AppCompatActivity(),
View.OnClickListener {

    /**
     * Assigned in initialize before the mute listener is attached, so the listener never sees it
     * unset.
     */
    private lateinit var audioManager: AudioManager
    /**
     * Stays "" when the intent carries neither a "number" extra nor a data URI. That empty value
     * is what reaches CallHelper.showEndCall.
     */
    private var phoneNumber = ""
    /**
     * Holds both state subscriptions made in onStart so that onDestroy can cancel them together.
     */
    private val disposables = CompositeDisposable()

    /**
     * The button is compared by identity with a fresh findViewById result, so only the ivSpeaker
     * checkbox switches the speaker.
     */
    private val speakerListener = object : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            when (buttonView) {
                findViewById<FontIosCheckBox>(R.id.ivSpeaker) -> CallHelper.setSpeakerOn(this@OutGoingCallActivity, isChecked)
            }
        }
    }

    /**
     * Dispatches by view id. ivFacetime and any other id fall through and do nothing.
     */
    private val buttonClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.ivContacts -> {
                    val contactFragment =
                            IncallContactsFragment.newInstance()
                    contactFragment.show(
                            supportFragmentManager,
                            contactFragment.tag
                    )
                }
                R.id.ivFacetime -> {
                }
                R.id.ivKeypad -> {

                    // The keypad gets a callback that ends the call and runs the same ending
                    // sequence as the decline button.
                    val keypadFragment =
                            KeypadFragment.newInstance(object : KeypadFragment.EndCallListener {
                                override fun onEndCall() {
                                    CallHelper.endOngoingCall()
                                    showEndingAndFinish()
                                }
                            })

                    keypadFragment.show(supportFragmentManager, keypadFragment.tag)
                }
                else -> {
                }
            }
        }
    }

    /**
     * Assigned in initialize. onDestroy unregisters it, which relies on initialize having run.
     */
    private lateinit var timeReceiver: BroadcastReceiver


    private fun initialize() {

        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        setupClickListeners()
        KeyguardHelper.init(this)
        // The keyguard stays disabled for the activity's lifetime and is enabled again in
        // onDestroy.
        KeyguardHelper.setKeyguardEnabled(false)
        loadContactInfo()
        applyFonts()
        timeReceiver =  object : BroadcastReceiver(){
            override fun onReceive(context: Context?, intent: Intent) {
                // A missing "key_time_count" extra yields null, which TextView shows as empty
                // text.
                var time: String? = intent.getStringExtra("key_time_count")
                findViewById<TextView>(R.id.tvTime).text = time
            }


        }
        val intentFilter = IntentFilter("action_time_update")
        // The receiver stays registered from onCreate until onDestroy, so time updates keep
        // arriving while the screen is in the background.
        this.registerReceiver(timeReceiver, intentFilter)
    }

    /**
     * This can be reached from an Rx delay thread as well as from click handlers, so the view
     * changes are posted with runOnUiThread. The finish step is posted to the main looper 500 ms
     * later.
     */
    private fun showEndingAndFinish() {

        runOnUiThread {

            findViewById<TextView>(R.id.tvTime).text = getString(R.string.ending)
            // Hiding decline stops a second end request while the ending animation plays.
            findViewById<ImageView>(R.id.btnDecline).visibility = View.INVISIBLE
            // The alpha runs from 0 to 1 over 70 ms after a 20 ms offset, then reverses without
            // end, so the red number blinks until finish.
            val endAnimation = AlphaAnimation(0.0f, 1.0f)
            endAnimation.duration = 70
            endAnimation.startOffset = 20
            endAnimation.repeatMode = Animation.REVERSE
            endAnimation.repeatCount = Animation.INFINITE

            findViewById<FontIosTextView>(R.id.tvPhoneNumber).startAnimation(endAnimation)
            findViewById<FontIosTextView>(R.id.tvPhoneNumber).setTextColor(Color.RED)
        }

        Handler(Looper.getMainLooper()).postDelayed({
            // When the sequence runs twice, for example decline followed by a DISCONNECTED state,
            // the first runnable calls finish. The second then sees isFinishing and skips, so
            // showEndCall runs once.
            if (!isFinishing) {
                CallHelper.showEndCall(this@OutGoingCallActivity, phoneNumber)
                finish()
            }
        }, 500)
    }

    private fun setupClickListeners() {

        findViewById<ImageView>(R.id.btnDecline).setOnClickListener(this)
        findViewById<FontIosButton>(R.id.ivKeypad).setOnClickListener(buttonClickListener)
        findViewById<FontIosButton>(R.id.ivFacetime).setOnClickListener(buttonClickListener)
        findViewById<FontIosButton>(R.id.ivContacts).setOnClickListener(buttonClickListener)

        findViewById<FontIosCheckBox>(R.id.ivSpeaker).setOnCheckedChangeListener(speakerListener)

        findViewById<FontIosCheckBox>(R.id.ivMute).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                if (isChecked) {
                    audioManager.isMicrophoneMute = true
                } else {
                    audioManager.isMicrophoneMute = false
                    // Unmuting also puts the audio mode back to MODE_IN_CALL, while muting changes
                    // only the microphone.
                    audioManager.mode = AudioManager.MODE_IN_CALL
                }
            }
        })
    }

    private fun applyFonts() {

        val tf = AppUtils.getTypeface(this)
        findViewById<FontIosTextView>(R.id.tvPhoneNumber).typeface = tf
        findViewById<FontIosTextView>(R.id.tvPhoneType).typeface = tf
        findViewById<FontIosCheckBox>(R.id.ivMute).typeface = tf
        findViewById<FontIosButton>(R.id.ivKeypad).typeface = tf
        findViewById<FontIosCheckBox>(R.id.ivSpeaker).typeface = tf
        findViewById<FontIosCheckBox>(R.id.ivAddCall).typeface = tf
        findViewById<FontIosButton>(R.id.ivFacetime).typeface = tf
        findViewById<FontIosButton>(R.id.ivContacts).typeface = tf
    }

    /**
     * A "number" extra takes precedence; if that key holds null, the !! throws. Otherwise the data
     * URI's scheme-specific part is used, so "tel:5551234" gives "5551234". With no data, the
     * method returns early and the labels keep their layout text.
     */
    private fun loadContactInfo() {

        var numberFromIntent: String? = null
        var nameFromIntent: String? = null

        if (intent.hasExtra("number")) {
            phoneNumber = intent.getStringExtra("number")!!
            nameFromIntent = intent.getStringExtra("name")
        } else {
            val data = intent.data ?: return
            numberFromIntent = data.schemeSpecificPart ?: return
            phoneNumber = numberFromIntent
            nameFromIntent = CallHelper.lookupContactName(contentResolver, phoneNumber)
        }

        // The repository lookup is skipped when the number is empty.
        if (!phoneNumber.equals("", true)) {
            val repo = ContactRepository(this)
            val contactEntry = repo.findContactByNumber(phoneNumber)

            if (contactEntry != null) {
                // A match with a display name shows that name labelled mobile. A match without a
                // name falls back to the number labelled unknown.
                if (contactEntry.displayName != null) {
                    findViewById<FontIosTextView>(R.id.tvPhoneNumber).text = contactEntry.displayName
                    findViewById<FontIosTextView>(R.id.tvPhoneType).setText(R.string.mobile)
                } else {
                    findViewById<FontIosTextView>(R.id.tvPhoneNumber).text = phoneNumber
                    findViewById<FontIosTextView>(R.id.tvPhoneType).setText(R.string.unknown)
                }
                val imagePath = contactEntry.photoUri
                // A null or empty photo path hides the avatar. Otherwise Glide loads the path into
                // it.
                if (imagePath == null || imagePath.isEmpty()) {
                    findViewById<CircleImageView>(R.id.ivUser).visibility = View.INVISIBLE
                } else {
                    findViewById<CircleImageView>(R.id.ivUser).visibility = View.VISIBLE
                    Glide.with(this)
                            .load(imagePath)
                            .fitCenter()
                            .into(findViewById<CircleImageView>(R.id.ivUser))
                }
            } else {
                // With no repository match, the avatar visibility is left as the layout sets it.
                findViewById<FontIosTextView>(R.id.tvPhoneNumber).text = phoneNumber
                findViewById<FontIosTextView>(R.id.tvPhoneType).setText(R.string.unknown)
            }
        }
    }

    override fun onClick(v: View) {
        when (v) {
            // The clicked view is compared by identity with btnDecline, because only that view
            // uses the activity as its listener.
            findViewById<ImageView>(R.id.btnDecline) -> {
                CallHelper.endOngoingCall()
                showEndingAndFinish()
            }
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_outgoing_call)
        initialize()
    }

    override fun onDestroy() {
        super.onDestroy()
        KeyguardHelper.setKeyguardEnabled(true)
        // Disposing the composite stops any pending delayed emission from reaching a destroyed
        // activity.
        disposables.dispose()
        this.unregisterReceiver(timeReceiver)
    }

    override fun onStart() {
        super.onStart()
        // firstElement turns the filtered stream into a Maybe, so only the first DISCONNECTED
        // state acts. delay emits on RxJava's computation scheduler, which is why
        // showEndingAndFinish switches to the UI thread.
        this.disposables.add(
                CallManager.INSTANCE.stateSubject
                        .filter(EndCallPredicate)
                        .delay(1L, TimeUnit.SECONDS)
                        .firstElement()
                        .subscribe(
                                object : Consumer<Int> {

                                    override fun accept(
                                            state: Int
                                    ) {
                                        showEndingAndFinish()
                                    }
                                }
                        ),
        )

        // This reacts only to the first DIALING state, one second after it arrives. runOnUiThread
        // is required here because delay delivers off the main thread.
        this.disposables.add(
                CallManager.INSTANCE.stateSubject
                        .filter(RingingPredicate)
                        .delay(1L, TimeUnit.SECONDS)
                        .firstElement()
                        .subscribe(
                                object : Consumer<Int> {
                                    override fun accept(
                                            state: Int
                                    ) {

                                        runOnUiThread {
                                            findViewById<TextView>(R.id.tvTime).setText(R.string.calling)
                                        }

                                    }
                                }
                        ),
        )
    }

}
