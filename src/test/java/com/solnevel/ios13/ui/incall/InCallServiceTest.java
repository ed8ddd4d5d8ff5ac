/*
 * Feeds calls to the app's InCallService and checks what each call change starts: screens,
 * foreground services, notifications and the ongoing-call timer. Service intents reach their
 * services only when CallHost.runStartedServices drains them, so each test calls it after a step
 * and compares the list it returns. Notifications are read back by id from the shadow notification
 * manager.
 */
package com.solnevel.ios13.ui.incall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.telecom.Call;

import com.solnevel.ios13.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.TimerTask;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InCallServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private InCallServiceImpl service;

    @Before
    public void setUp() {
        TestHost.register();
        CallHost.reset();
        // Created after the reset, so the service starts against cleared call state.
        service = Robolectric.setupService(InCallServiceImpl.class);
    }

    private Notification notification(int id) {
        // Returns null when no notification with this id is posted, which the assertNull checks
        // rely on.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static String title(Notification n) {
        // String.valueOf turns a missing title into "null" rather than throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void ringingCallRemovedWhileRingingIsMissed() throws Exception {
        TestHost.addContact("Ann", "5551234", null, null);
        // A missed call for the same number already sits in the log, from a minute earlier.
        TestHost.addCall("Ann", "5551234", CallLog.Calls.MISSED_TYPE, System.currentTimeMillis() - 60000, 0);
        // With the keyguard locked the incoming screen is started; the unlocked test below expects
        // none.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        Call call = CallHost.newCall("5551234", Call.STATE_RINGING);
        // Registered with the service's shadow as well, so the service's own call list holds the
        // call when onCallAdded runs.
        shadowOf(service).addCall(call);
        service.onCallAdded(call);

        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("tel:5551234", screen.getDataString());
        assertEquals(Arrays.asList("IncomingCallService action_start_incoming_call"), CallHost.runStartedServices());
        assertEquals("Ann", title(notification(111)));

        CallHost.setState(call, Call.STATE_DISCONNECTED);
        shadowOf(service).removeCall(call);
        service.onCallRemoved(call);
        // Removal stops all three foreground services, in this order, and starts no screen at
        // once.
        assertEquals(Arrays.asList("OutGoingCallService action_stop_foreground_service",
                "IncomingCallService action_stop_foreground_service",
                "OnGoingCallService action_stop_foreground_service"), CallHost.runStartedServices());
        assertNull(notification(111));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Missed-call handling runs a second later on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("MissedCallService null"), CallHost.runStartedServices());
        Notification missed = notification(999);
        assertEquals("Missed calls", title(missed));
        assertEquals("Ann", String.valueOf(missed.extras.getCharSequence(Notification.EXTRA_TEXT)));
        Intent end = shadowOf(app).getNextStartedActivity();
        assertEquals(EndCallActivity.class.getName(), end.getComponent().getClassName());
        assertEquals("5551234", end.getStringExtra("number"));
    }

    @Test
    public void connectingCallShowsCallScreenThenSwitchesToOngoingWhenDialing() throws Exception {
        TestHost.addContact("Bob", "5559876", null, null);
        Call call = CallHost.newCall("5559876", Call.STATE_CONNECTING);
        service.onCallAdded(call);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(OutGoingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("tel:5559876", screen.getDataString());
        assertEquals(Arrays.asList("OutGoingCallService action_start_outgoing_call"), CallHost.runStartedServices());
        // Titled with the contact's name (issue 8: the number was passed as the name).
        assertEquals("Bob", title(notification(222)));

        CallHost.setState(call, Call.STATE_DIALING);
        // The switch happens on onCanAddCallChanged(true) after the call has gone from connecting
        // to dialing.
        service.onCanAddCallChanged(true);
        assertEquals(Arrays.asList("OutGoingCallService action_stop_foreground_service",
                "OnGoingCallService action_start_ongoing_call"), CallHost.runStartedServices());
        assertNull(notification(222));
        // The ongoing notification is checked only after the first tick.
        CallHost.tick(1);
        assertEquals("Bob", title(notification(333)));
    }

    @Test
    public void onlyRingingUntilRemovalIsMissedAndOnlyConnectingToDialingStartsTheTimer() throws Exception {
        // Unlocked screen: no incoming screen, the notification shows the unknown number.
        Call call = CallHost.newCall("5550000", Call.STATE_RINGING);
        service.onCallAdded(call);
        assertNull(shadowOf(app).getNextStartedActivity());
        CallHost.runStartedServices();
        assertEquals("5550000", title(notification(111)));
        // Answered, then ended: not missed.
        CallHost.setState(call, Call.STATE_ACTIVE);
        CallHost.setState(call, Call.STATE_DISCONNECTED);
        service.onCallRemoved(call);
        // Two seconds covers the delay after which a missed call would have been reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Three stop requests follow, with no missed-call screen or notification after them.
        assertEquals(3, CallHost.runStartedServices().size());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(notification(999));

        // Calls can be added, but the call was not connecting before, or calls can't be added.
        call = CallHost.newCall("5550000", Call.STATE_DIALING);
        // This call begins in dialing, so it was never connecting before this canAddCall change.
        service.onCallAdded(call);
        service.onCanAddCallChanged(true);
        CallHost.setState(call, Call.STATE_CONNECTING);
        CallHost.setState(call, Call.STATE_DIALING);
        // The connecting-to-dialing move is followed by canAddCall false, which does not start the
        // timer either.
        service.onCanAddCallChanged(false);
        assertTrue(CallHost.runStartedServices().isEmpty());
    }

    @Test
    public void ongoingTimerBroadcastsEachSecondAndStops() throws Exception {
        OnGoingCallService.startOngoingCall(app, "5551234", "Ann");
        CallHost.runStartedServices();
        CallHost.tick(3);
        // One broadcast per tick, with the count rising by a second each time.
        assertEquals(3, shadowOf(app).getBroadcastIntents().size());
        Intent last = shadowOf(app).getBroadcastIntents().get(2);
        assertEquals("action_time_update", last.getAction());
        assertEquals("00:00:03", last.getStringExtra("key_time_count"));
        assertEquals("Ongoing call 00:00:03", String.valueOf(notification(333).extras.getCharSequence(Notification.EXTRA_TEXT)));

        // The task is kept before stopping, so it can still be checked once the service is gone.
        TimerTask task = ReflectionHelpers.getField(CallHost.services.get(OnGoingCallService.class.getName()).get(), "timerTask");
        OnGoingCallService.stopOngoingCall(app);
        CallHost.runStartedServices();
        assertNull(notification(333));
        // cancel returns false when the task has no pending run left, showing the stop had already
        // cancelled it.
        assertFalse(task.cancel());
        // The service stopped itself rather than being stopped from outside.
        assertTrue(shadowOf(CallHost.services.get(OnGoingCallService.class.getName()).get()).isStoppedBySelf());
    }

    @Test
    public void ongoingTimeDropsWholeDaysAndTitleFallsBackToNumber() throws Exception {
        OnGoingCallService.startOngoingCall(app, "5551234", "");
        CallHost.runStartedServices();
        Object ongoing = CallHost.services.get(OnGoingCallService.class.getName()).get();
        // 3724000 ms is 1 h 2 min 4 s; the tick adds a second first, giving "01:02:05".
        ReflectionHelpers.setField(ongoing, "timeCounter", 3724000);
        CallHost.tick(1);
        // 90060000 ms is 25 h 1 min. After the tick's added second the whole day is dropped,
        // giving "01:01:01".
        ReflectionHelpers.setField(ongoing, "timeCounter", 90060000);
        CallHost.tick(1);
        assertEquals("01:02:05", shadowOf(app).getBroadcastIntents().get(0).getStringExtra("key_time_count"));
        assertEquals("01:01:01", shadowOf(app).getBroadcastIntents().get(1).getStringExtra("key_time_count"));
        // The name was empty, so the title falls back to the number.
        assertEquals("5551234", title(notification(333)));
    }
}
