/*
 * Drives the incoming-call, call and keypad screens against the fake telecom layer in CallHost. It
 * checks the requests they send, the texts they show and the screens and services they start next.
 * Rx computation work is routed to a TestScheduler and the main looper is paused, so delayed
 * finishes and screen changes happen only when later advances both clocks. Screens opened through
 * open are tracked so closeFinished can destroy those that finished, as the host would.
 */
package com.solnevel.ios13.ui.incall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.telecom.Call;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solnevel.ios13.R;
import com.solnevel.ios13.TestHost;
import com.solnevel.ios13.util.PreferenceStore;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class CallScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Virtual clock for Rx timers on the computation scheduler; it moves only through later.
     */
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void setUp() {
        TestHost.register();
        CallHost.reset();
        // Installed after CallHost.reset, so every computation delay in the test uses the virtual
        // clock. tearDown restores the default schedulers for other tests.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private final List<ActivityController<?>> opened = new ArrayList<>();

    private <T extends Activity> T open(Class<T> screen, String number) {
        // Each screen gets a tel: URI of the number as its data. Its controller is kept so
        // lifecycle steps and closeFinished can reach it, and opened.get(0) is the first screen
        // opened since the list was last cleared.
        ActivityController<T> c = Robolectric.buildActivity(screen, new Intent().setData(Uri.parse("tel:" + number)));
        opened.add(c);
        return c.setup().get();
    }

    /** Destroys the finished screens, as the host does. */
    private void closeFinished() {
        for (ActivityController<?> c : opened) {
            if (c.get().isFinishing()) {
                c.pause().stop().destroy();
            }
        }
        // The list is cleared even of screens still running, so those are no longer tracked.
        opened.clear();
    }

    private void later(long millis) {
        // Advances the Rx clock and then the main looper by the same span, so an Rx delay and the
        // main-thread work it posts both run; for example later(500) lets a 500 ms finish delay
        // fire.
        clock.advanceTimeBy(millis, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String nextActivity() {
        Intent i = shadowOf(app).getNextStartedActivity();
        // Missing extras print as null and an empty name leaves a trailing space, e.g.
        // ".ui.incall.EndCallActivity 5559876 null".
        return i.getComponent().getShortClassName() + " " + i.getStringExtra("number") + " " + i.getStringExtra("name");
    }

    @Test
    public void incomingCallIsAnsweredAndMovesToTheCallScreen() throws Exception {
        // The contact has a photo URI, which is why the avatar view is expected to be visible
        // below.
        TestHost.addContact("Ann", "5551234", null, "content://com.android.contacts/display_photo/1");
        Call call = CallHost.newCall("5551234", Call.STATE_RINGING);
        CallManager.INSTANCE.setCall(call);
        IncomingCallActivity screen = open(IncomingCallActivity.class, "5551234");
        assertEquals("Ann", text(screen, R.id.tvNumber));
        assertEquals("mobile", text(screen, R.id.tvRingingCallTypePhone));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ivUser).getVisibility());
        // stopped and started again while ringing, it still answers once
        opened.get(0).pause().stop().restart().resume();

        // A single answerCall request after the lifecycle round trip shows the restart neither
        // answered again nor doubled the click handling.
        screen.findViewById(R.id.btn_layout_ringingcall_accept).performClick();
        assertEquals(Arrays.asList("answerCall"), CallHost.requests);
        CallHost.setState(call, Call.STATE_ACTIVE);
        // The move to the call screen waits on the clock; one second of virtual time lets it run.
        later(1000);
        assertTrue(screen.isFinishing());
        assertEquals(".ui.incall.OutGoingCallActivity 5551234 Ann", nextActivity());
        // Exactly one activity start: the answered call opens the call screen only once.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(Arrays.asList("IncomingCallService action_stop_foreground_service",
                "OnGoingCallService action_start_ongoing_call"), CallHost.runStartedServices());
    }

    @Test
    public void incomingCallIsDeclinedEndedOrBlocked() throws Exception {
        CallManager.INSTANCE.setCall(CallHost.newCall("5550000", Call.STATE_RINGING));
        IncomingCallActivity screen = open(IncomingCallActivity.class, "5550000");
        assertEquals("5550000", text(screen, R.id.tvNumber));
        assertEquals("unknown", text(screen, R.id.tvRingingCallTypePhone));
        // Declining shows "Call ended" at once but keeps the screen open until half a second
        // later.
        screen.findViewById(R.id.btn_layout_ringingcall_deceline).performClick();
        assertEquals(Arrays.asList("disconnectCall"), CallHost.requests);
        assertEquals("Call ended", text(screen, R.id.tvRingingCallTypePhone));
        assertFalse(screen.isFinishing());
        later(500);
        assertTrue(screen.isFinishing());

        Call call = CallHost.newCall("5550000", Call.STATE_RINGING);
        CallManager.INSTANCE.setCall(call);
        screen = open(IncomingCallActivity.class, "5550000");
        // An end from the telecom side also finishes the screen, here within 800 ms.
        CallHost.setState(call, Call.STATE_DISCONNECTED);
        later(800);
        assertTrue(screen.isFinishing());

        // Blocked numbers are read from the store the block buttons write (issue 8).
        CallHost.requests.clear();
        // The stored entry is written with a dash, yet the plain number is refused at once with a
        // disconnect and the screen finishes. Each stored entry ends in an underscore.
        PreferenceStore.Companion.create(app).setBlockNumbers("5557777_555-0000_");
        CallManager.INSTANCE.setCall(CallHost.newCall("5550000", Call.STATE_RINGING));
        screen = open(IncomingCallActivity.class, "5550000");
        assertEquals(Arrays.asList("disconnectCall"), CallHost.requests);
        assertTrue(screen.isFinishing());

        // once those screens are gone, answering the next call opens its call screen only
        closeFinished();
        // Drops the activities and service starts left from the earlier calls, so the assertions
        // that follow see only those of the third call.
        shadowOf(app).clearNextStartedActivities();
        CallHost.runStartedServices();
        Call third = CallHost.newCall("5551111", Call.STATE_RINGING);
        CallManager.INSTANCE.setCall(third);
        open(IncomingCallActivity.class, "5551111");
        CallHost.setState(third, Call.STATE_ACTIVE);
        later(1000);
        // The third number has no contact, so the name extra is empty.
        assertEquals(".ui.incall.OutGoingCallActivity 5551111 ", nextActivity());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(Arrays.asList("IncomingCallService action_stop_foreground_service",
                "OnGoingCallService action_start_ongoing_call"), CallHost.runStartedServices());
    }

    @Test
    public void callScreenFollowsTheCallAndItsButtons() throws Exception {
        TestHost.addContact("Bob", "5559876", null, null);
        Call call = CallHost.newCall("5559876", Call.STATE_CONNECTING);
        CallManager.INSTANCE.setCall(call);
        OutGoingCallActivity screen = open(OutGoingCallActivity.class, "5559876");
        assertEquals("Bob", text(screen, R.id.tvPhoneNumber));
        assertEquals("mobile", text(screen, R.id.tvPhoneType));
        CallHost.setState(call, Call.STATE_DIALING);
        later(1000);
        // Dialing shows "Calling…" once a second of virtual time has passed.
        assertEquals("Calling\u2026", text(screen, R.id.tvTime));
        // The ongoing-call service reports elapsed time by this broadcast; the screen shows the
        // extra once the looper delivers it.
        app.sendBroadcast(new Intent("action_time_update").putExtra("key_time_count", "00:00:07"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:00:07", text(screen, R.id.tvTime));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        screen.findViewById(R.id.ivMute).performClick();
        screen.findViewById(R.id.ivSpeaker).performClick();
        assertTrue(audio.isMicrophoneMute());
        assertTrue(audio.isSpeakerphoneOn());
        // Mute toggles: a second click turns the microphone back on.
        screen.findViewById(R.id.ivMute).performClick();
        assertFalse(audio.isMicrophoneMute());

        screen.findViewById(R.id.ivKeypad).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment keypad = screen.getSupportFragmentManager().getFragments().get(0);
        assertTrue(keypad instanceof KeypadFragment);
        // each key plays its tone, also once the shown text is cut to its last 15
        for (int i = 0; i < 17; i++) {
            keypad.requireView().findViewById(R.id.btnNum1).performClick();
        }
        assertEquals(17, Collections.frequency(CallHost.requests, "playDtmfTone 1"));
        // back on screen, the keypad starts empty with no delete button
        opened.get(0).pause().resume();
        assertEquals("", ((TextView) keypad.requireView().findViewById(R.id.tvNumber)).getText().toString());
        assertEquals(View.INVISIBLE, keypad.requireView().findViewById(R.id.btnDelete).getVisibility());
        CallHost.requests.clear();
        keypad.requireView().findViewById(R.id.btnNum5).performClick();
        keypad.requireView().findViewById(R.id.btnSharp).performClick();
        assertEquals("5#", ((TextView) keypad.requireView().findViewById(R.id.tvNumber)).getText().toString());
        keypad.requireView().findViewById(R.id.ivEndCall).performClick();
        // Each key sends a play request followed by a stop, and ending the call from the keypad
        // sends disconnectCall after them.
        assertEquals(Arrays.asList("playDtmfTone 5", "stopDtmfTone", "playDtmfTone #", "stopDtmfTone",
                "disconnectCall"), CallHost.requests);
        assertEquals("Call ended", text(screen, R.id.tvTime));
        later(500);
        assertTrue(screen.isFinishing());
        // The end screen receives the number but no name extra.
        assertEquals(".ui.incall.EndCallActivity 5559876 null", nextActivity());
    }

    @Test
    public void callScreenDeclineEndAndContactsSheet() throws Exception {
        TestHost.addContact("Bob", "5559876", null, null);
        Call call = CallHost.newCall("5550000", Call.STATE_DIALING);
        CallManager.INSTANCE.setCall(call);
        OutGoingCallActivity screen = open(OutGoingCallActivity.class, "5550000");
        assertEquals("unknown", text(screen, R.id.tvPhoneType));
        screen.findViewById(R.id.ivContacts).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment sheet = screen.getSupportFragmentManager().getFragments().get(0);
        assertTrue(sheet instanceof IncallContactsFragment);
        // The sheet's adapter yields plain names, so its first item is the only contact's name.
        assertEquals("Bob", ((StickyListHeadersListView) sheet.requireView().findViewById(R.id.list)).getAdapter().getItem(0));

        screen.findViewById(R.id.btnDecline).performClick();
        assertEquals(Arrays.asList("disconnectCall"), CallHost.requests);
        assertEquals("Call ended", text(screen, R.id.tvTime));
        later(500);
        assertTrue(screen.isFinishing());
        assertEquals(".ui.incall.EndCallActivity 5550000 null", nextActivity());

        // The same call object is set again, so the second screen follows it into the disconnected
        // state.
        CallManager.INSTANCE.setCall(call);
        screen = open(OutGoingCallActivity.class, "5550000");
        CallHost.setState(call, Call.STATE_DISCONNECTED);
        later(1500);
        assertTrue(screen.isFinishing());
    }
}
