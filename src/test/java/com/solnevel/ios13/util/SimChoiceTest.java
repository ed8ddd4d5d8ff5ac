/*
 * Tests how CallHelper.callWithSimChoice picks a SIM slot under Robolectric, with two slots and
 * two active subscriptions: Red with id 1 and Blue with id 2. Each case sets which slots are ready
 * and places a call. It then reads the dialog shown, the next started intent through call(), and
 * the default slot saved in PreferenceStore, where -1 means no choice was kept.
 */
package com.solnevel.ios13.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.solnevel.ios13.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class SimChoiceTest {
    private Activity activity;
    private ShadowTelephonyManager phone;
    private PreferenceStore store;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The shadow sets the phone count and SIM states that the system TelephonyManager reports.
        phone = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        store = PreferenceStore.Companion.create(activity);
        phone.setPhoneCount(2);
        // These carrier names become the labels that the choice dialog shows for each slot.
        shadowOf((SubscriptionManager) activity.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE))
                .setActiveSubscriptionInfos(
                        SubscriptionInfoBuilder.newBuilder().setId(1).setCarrierName("Red").buildSubscriptionInfo(),
                        SubscriptionInfoBuilder.newBuilder().setId(2).setCarrierName("Blue").buildSubscriptionInfo());
    }

    /**
     * Slot 0 follows one and slot 1 follows two; a slot that is not ready is reported absent.
     */
    private void ready(boolean one, boolean two) {
        phone.setSimState(0, one ? TelephonyManager.SIM_STATE_READY : TelephonyManager.SIM_STATE_ABSENT);
        phone.setSimState(1, two ? TelephonyManager.SIM_STATE_READY : TelephonyManager.SIM_STATE_ABSENT);
    }

    /** The call started, as "tel:... slot", or null. */
    private String call() {
        // Each read takes the intent off the shadow's queue, so one started call is seen only
        // once.
        Intent i = shadowOf(activity).getNextStartedActivity();
        if (i == null) {
            return null;
        }
        assertEquals(Intent.ACTION_CALL, i.getAction());
        // Both slot extras must carry the same value; -1 is what a missing extra reads as, so an
        // intent with neither extra also passes.
        assertEquals(i.getIntExtra("simSlot", -1), i.getIntExtra("com.android.phone.extra.slot", -1));
        // For example, data tel:5551234 with slot 1 gives "tel:5551234 1".
        return i.getDataString() + " " + i.getIntExtra("simSlot", -1);
    }

    @Test
    public void twoReadySimsAskOnceWhenTheChoiceIsKept() {
        ready(true, true);
        CallHelper.callWithSimChoice(activity, "5551234");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Red", ((TextView) dialog.findViewById(R.id.tvCarrierName1)).getText().toString());
        assertEquals("Blue", ((TextView) dialog.findViewById(R.id.tvCarrierName2)).getText().toString());
        // No call starts while the dialog waits for a choice.
        assertNull(call());
        // Ticking the box before picking a SIM keeps that pick as the default.
        dialog.findViewById(R.id.cbUseThis).performClick();
        dialog.findViewById(R.id.rlSim2).performClick();
        assertFalse(dialog.isShowing());
        // The second SIM row maps to slot 1.
        assertEquals("tel:5551234 1", call());
        assertEquals(1, store.getDefaultSimSlot());

        CallHelper.callWithSimChoice(activity, "5550000");
        // With a default kept, the next call shows no new dialog, so the count of shown dialogs
        // stays at one.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("tel:5550000 1", call());
    }

    @Test
    public void choiceNotKeptOneReadySimNoneOrOneSlot() {
        ready(true, true);
        CallHelper.callWithSimChoice(activity, "5551234");
        // Picking without the box still calls slot 0 but saves nothing, leaving -1.
        ShadowDialog.getLatestDialog().findViewById(R.id.rlSim1).performClick();
        assertEquals("tel:5551234 0", call());
        assertEquals(-1, store.getDefaultSimSlot());

        // With one ready SIM, the call goes to that slot with no choice needed.
        ready(false, true);
        CallHelper.callWithSimChoice(activity, "5551234");
        assertEquals("tel:5551234 1", call());
        ready(true, false);
        CallHelper.callWithSimChoice(activity, "5551234");
        assertEquals("tel:5551234 0", call());

        // With no ready SIM, nothing is started and an alert gives the reason.
        ready(false, false);
        CallHelper.callWithSimChoice(activity, "5551234");
        assertNull(call());
        assertEquals("Not registered on a network",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // With one slot, the number is dialed without any slot extra; the intent is read directly
        // because call() would insist on ACTION_CALL.
        phone.setPhoneCount(1);
        CallHelper.callWithSimChoice(activity, "+1 555 ");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        // The trailing space is dropped and the rest URI-encoded: the plus sign as %2B and the
        // inner space as %20.
        assertEquals("tel:%2B1%20555", dial.getDataString());
        assertFalse(dial.hasExtra("simSlot"));
    }
}
