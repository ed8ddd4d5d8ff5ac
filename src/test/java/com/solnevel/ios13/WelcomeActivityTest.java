/*
 * Robolectric tests for WelcomeActivity's four-page setup flow. Each page's grant button asks for
 * one thing in turn: the default dialer (activity result, request 200), write-settings access
 * (activity result, 300), READ_CALL_LOG (runtime request, 400) and WRITE_CONTACTS (500). The tests
 * change shadow state (default dialer, app op, granted permissions) before delivering each answer.
 * This is because the pager advances only when the capability is really held, whatever result code
 * arrives. When everything is already held, building the activity starts MainActivity and finishes
 * at once, with no toast.
 */
package com.solnevel.ios13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.telecom.TelecomManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void makeDefaultDialer() {
        // The first page checks this shadow TelecomManager value after its result comes back.
        shadowOf(app.getSystemService(TelecomManager.class)).setDefaultDialerPackage(app.getPackageName());
    }

    /** Robolectric lets every app write settings unless the app op says otherwise. */
    private void writeSettings(int mode) {
        // MODE_ERRORED makes the write-settings page unsatisfied, and MODE_ALLOWED later satisfies
        // it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /** Clicks the grant button of the page the pager shows. */
    private static void clickGrant(ViewPager pager) {
        // Idling the main looper first lets the pager lay out its pages, so the child positions
        // read below are final.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // A page is the current one when its left edge equals currentItem times the pager
            // width; for example, item 2 in a 1080-pixel pager sits at 2160. The search goes by
            // position, not by child index.
            if (page.getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                page.findViewById(R.id.btnGrant).performClick();
                return;
            }
        }
        // Thrown when no laid-out child sits at the current item's offset.
        throw new AssertionError("page not laid out");
    }

    @Test
    public void walksTheSlidesAndAsksEachStep() {
        // Denied before the activity is built, so the write-settings page cannot already count as
        // granted.
        writeSettings(AppOpsManager.MODE_ERRORED);
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        Button next = activity.findViewById(R.id.btn_next);
        LinearLayout dots = activity.findViewById(R.id.layoutDots);
        assertEquals(0, pager.getCurrentItem());
        // Four pages give four dots. The selected dot takes its colour from array_dot_active at
        // its index, and the others from array_dot_inactive.
        assertEquals(4, dots.getChildCount());
        int[] active = app.getResources().getIntArray(R.array.array_dot_active);
        int[] inactive = app.getResources().getIntArray(R.array.array_dot_inactive);
        assertEquals(active[0], ((TextView) dots.getChildAt(0)).getCurrentTextColor());
        assertEquals(inactive[0], ((TextView) dots.getChildAt(1)).getCurrentTextColor());

        clickGrant(pager);
        ShadowActivity.IntentForResult dialer = shadow.getNextStartedActivityForResult();
        assertEquals(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER, dialer.intent.getAction());
        assertEquals(200, dialer.requestCode);
        // The dialer change is applied before the result arrives, so the RESULT_OK check sees it
        // held and moves to page 1.
        makeDefaultDialer();
        shadow.receiveResult(dialer.intent, Activity.RESULT_OK, null);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(active[1], ((TextView) dots.getChildAt(1)).getCurrentTextColor());

        clickGrant(pager);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals(300, settings.requestCode);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // RESULT_CANCELED still advances here, because the activity reads the app op, which was
        // just allowed, rather than the result code.
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, pager.getCurrentItem());

        clickGrant(pager);
        assertEquals(400, shadow.getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.READ_CALL_LOG, shadow.getLastRequestedPermission().requestedPermissions[0]);
        // The shadow grant comes before the callback, so a later permission check in the activity
        // also passes; grant result 0 is PERMISSION_GRANTED.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        activity.onRequestPermissionsResult(400, new String[]{Manifest.permission.READ_CALL_LOG}, new int[]{0});
        assertEquals(3, pager.getCurrentItem());
        // On the last page the next button reads "start" instead of next.
        assertEquals(app.getString(R.string.start), next.getText().toString());

        // Pressing start while WRITE_CONTACTS is still missing only shows the toast and keeps the
        // activity.
        next.performClick();
        assertEquals(app.getString(R.string.all_permissions_need_to_be_granted), ShadowToast.getTextOfLatestToast());
        clickGrant(pager);
        assertEquals(500, shadow.getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_CONTACTS, shadow.getLastRequestedPermission().requestedPermissions[0]);
        // Drops the intents started so far, so getNextStartedActivity below can only return the
        // MainActivity start.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        // With WRITE_CONTACTS now held, a second grant click finishes the flow instead of asking
        // again.
        clickGrant(pager);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusalsKeepThePageAndAllHeldStartsMain() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        clickGrant(pager);
        // A cancelled dialer request leaves the pager on page 0.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, pager.getCurrentItem());
        // Refusals never advance the pager, so the test moves to each next page by hand.
        pager.setCurrentItem(1, false);
        clickGrant(pager);
        // RESULT_OK does not advance, because the app op is still MODE_ERRORED.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2, false);
        clickGrant(pager);
        // -1 is PERMISSION_DENIED, so the pager stays on page 2.
        activity.onRequestPermissionsResult(400, new String[]{Manifest.permission.READ_CALL_LOG}, new int[]{-1});
        assertEquals(2, pager.getCurrentItem());
        // Clears the intents from the refusals, so the check below sees only what the second
        // activity starts.
        shadowOf(app).clearNextStartedActivities();

        makeDefaultDialer();
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CONTACTS);
        // The count is taken before the second activity, so equal counts afterwards prove the
        // held-all path showed no toast.
        int toasts = ShadowToast.shownToastCount();
        WelcomeActivity held = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertTrue(held.isFinishing());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}
