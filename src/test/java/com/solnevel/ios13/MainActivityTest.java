/*
 * Runs MainActivity end to end under Robolectric: which tab fragment is shown and stored, how dial
 * and view intents fill the keypad, how the missed-call extra marks call-log rows, the back-press
 * rate prompt, and the crop flow for a picked image. setUp registers TestHost before each test,
 * and the helpers idle the main looper after each action so posted fragment and dialog work has
 * run before the asserts.
 */
package com.solnevel.ios13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.solnevel.ios13.fragment.ContactListFragment;
import com.solnevel.ios13.fragment.FavoritesFragment;
import com.solnevel.ios13.fragment.KeypadFragment;
import com.solnevel.ios13.fragment.RecentsFragment;
import com.solnevel.ios13.fragment.SettingFragment;
import com.solnevel.ios13.util.AppUtils;
import com.solnevel.ios13.util.PreferenceStore;
import com.soundcloud.android.crop.Crop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestHost.register();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static Fragment shown(MainActivity activity) {
        // The fragment now in the frameLayout container, which is the tab on screen.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    private static boolean checked(Activity activity, int id) {
        return ((RadioButton) activity.findViewById(id)).isChecked();
    }

    private int storedTab() {
        // Gives -1 when nothing is stored, so a missing write fails the equality checks.
        return PreferenceStore.Companion.create(app).getIndexTask(-1);
    }

    @Test
    public void showsStoredTabAndSwitchesBetweenTabs() {
        // No tab is stored beforehand in this test, and recents is the one expected.
        MainActivity activity = launch(null);
        assertTrue(shown(activity) instanceof RecentsFragment);
        assertTrue(checked(activity, R.id.rbRecents));
        int[] radios = {R.id.rbFavorites, R.id.rbContacts, R.id.rbRecents, R.id.rbKeypad, R.id.rbSetting};
        Class<?>[] tabs = {FavoritesFragment.class, ContactListFragment.class, RecentsFragment.class,
                KeypadFragment.class, SettingFragment.class};
        // Tabs seen before (recents, keypad, settings) are shown again.
        for (int tab : new int[]{3, 4, 1, 2, 3, 4, 0}) {
            // Each click must replace the fragment, resume it and store its index; clicking
            // rbContacts, for example, stores 1.
            activity.findViewById(radios[tab]).performClick();
            idle();
            assertSame(tabs[tab], shown(activity).getClass());
            assertTrue(shown(activity).isResumed());
            assertEquals(tab, storedTab());
        }
        // A second launch reads the last stored index, 0, so favorites opens.
        MainActivity next = launch(null);
        assertTrue(shown(next) instanceof FavoritesFragment);
        assertTrue(checked(next, R.id.rbFavorites));
        // initAds went through the ad stand-in; an "ad, then go on" step goes on.
        boolean[] went = {false};
        AppUtils.showAd(next, () -> went[0] = true);
        assertTrue(went[0]);
    }

    @Test
    public void dialAndBrowsableViewIntentsOpenTheKeypadWithTheNumber() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_DIAL, Uri.parse("tel:555 123 4567"))).setup();
        idle();
        MainActivity activity = controller.get();
        assertTrue(shown(activity) instanceof KeypadFragment);
        assertTrue(checked(activity, R.id.rbKeypad));
        // Spaces in the tel URI are dropped, so "555 123 4567" shows as 5551234567.
        assertEquals("5551234567", ((TextView) activity.findViewById(R.id.tvNumber)).getText().toString());
        // Opening the keypad from a dial intent also stores the keypad index, 3.
        assertEquals(3, storedTab());
        // newIntent delivers to the running activity, which tests the re-entry path rather than a
        // fresh create.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:555 000 1111"))
                .addCategory(Intent.CATEGORY_BROWSABLE));
        idle();
        assertEquals("5550001111", ((TextView) activity.findViewById(R.id.tvNumber)).getText().toString());
        // After the second intent only one fragment remains, so the keypad is not stacked a second
        // time.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        // a dial intent with no number opens an empty keypad
        MainActivity empty = launch(new Intent(Intent.ACTION_DIAL));
        assertTrue(shown(empty) instanceof KeypadFragment);
        assertEquals("", ((TextView) empty.findViewById(R.id.tvNumber)).getText().toString());
    }

    @Test
    public void missedCallExtraOpensRecentsAndMarksMissedCallsRead() throws Exception {
        // Both permissions are granted because the rows are read and then written.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
        long now = System.currentTimeMillis();
        // addCall returns the new row id, which the cursor check below compares against.
        long missed = TestHost.addCall("Ann", "5550001", CallLog.Calls.MISSED_TYPE, now, 0);
        long incoming = TestHost.addCall("Bob", "5550002", CallLog.Calls.INCOMING_TYPE, now, 30);
        // Starts from favorites, so the switch to recents can only come from the extra.
        PreferenceStore.Companion.create(app).setIndexTask(0);
        MainActivity activity = launch(new Intent(app, MainActivity.class).putExtra("key_show_missed_call", true));
        // Queuing an empty task on the serial executor and waiting for it makes sure any AsyncTask
        // work queued before it has finished; the wait gives up after ten seconds.
        FutureTask<Void> barrier = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(barrier);
        barrier.get(10, TimeUnit.SECONDS);
        assertTrue(shown(activity) instanceof RecentsFragment);
        assertTrue(checked(activity, R.id.rbRecents));
        // The extra also stores recents, index 2.
        assertEquals(2, storedTab());
        try (Cursor c = app.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{"_id", "new", "is_read"}, null, null, "_id")) {
            while (c.moveToNext()) {
                // Only the missed call's row flips to new=0 and is_read=1; the incoming row keeps
                // new=1 and is_read=0.
                boolean read = c.getLong(0) == missed;
                // Any other id in the table fails here.
                assertTrue(read || c.getLong(0) == incoming);
                assertEquals(read ? 0 : 1, c.getInt(1));
                assertEquals(read ? 1 : 0, c.getInt(2));
            }
        }
    }

    private AlertDialog pressBack(MainActivity activity) {
        // Comparing the latest dialog before and after tells whether back opened a new one; null
        // means it did not.
        Object before = ShadowDialog.getLatestDialog();
        activity.onBackPressed();
        idle();
        Object dialog = ShadowDialog.getLatestDialog();
        return dialog == before ? null : (AlertDialog) dialog;
    }

    private static RatingBar ratingBar(View view) {
        if (view instanceof RatingBar) {
            return (RatingBar) view;
        }
        // Searches depth first through nested groups; the first RatingBar found wins, and leaves
        // that are not one give null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RatingBar found = ratingBar(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void backShowsRatePromptAndNotNowFinishes() {
        MainActivity activity = launch(null);
        AlertDialog dialog = pressBack(activity);
        // With no rater state yet, the first back press shows the prompt instead of finishing.
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.default_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(app.getString(R.string.star_rate_button_text),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(app.getString(R.string.star_not_now_button_text),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The prompt keeps the activity open until a button is chosen.
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratingAtThresholdOpensStoreAndRatedPromptIsNotShownAgain() {
        for (int stars = 3; stars <= 4; stars++) {
            // Clearing these preferences on each pass lets the prompt show again, so both ratings
            // start from the same state.
            app.getSharedPreferences("com.kila.apprater_dialog.lars.prefs", 0).edit().clear().commit();
            MainActivity activity = launch(null);
            // Clears earlier starts, so only an activity started by the positive button is read
            // below.
            shadowOf(app).clearNextStartedActivities();
            AlertDialog dialog = pressBack(activity);
            ratingBar(dialog.getWindow().getDecorView()).setRating(stars);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            Intent store = shadowOf(app).getNextStartedActivity();
            // Three stars stays below the threshold these asserts expect, so no store intent is
            // started; four opens the store page.
            if (stars < 4) {
                assertNull(store);
            } else {
                assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), store.getData());
            }
            // Rating does not finish the activity; the positive button only handles the rating.
            assertFalse(activity.isFinishing());
            // The second back press shows no prompt and finishes, because rating turned the prompt
            // off.
            assertNull(pressBack(activity));
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void cropResultsStoreTheNewFileAndShowSettingsOrTheError() throws Exception {
        MainActivity activity = launch(null);
        File dir = activity.getExternalFilesDir(null);
        File old = new File(dir, "cropFiles1");
        assertTrue(old.createNewFile());
        // A crop file stored earlier as the path must be deleted when a new pick arrives.
        PreferenceStore.Companion.create(app).setPath(old.getPath());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        ShadowActivity shadow = shadowOf(activity);
        // callOnActivityResult invokes onActivityResult directly, so its effects can be checked
        // without idling.
        shadow.callOnActivityResult(Crop.REQUEST_PICK, Activity.RESULT_OK, new Intent().setData(picked));
        assertFalse(old.exists());
        String path = PreferenceStore.Companion.create(app).getPath();
        // The new path is cropFiles plus exactly 13 digits, directly in the external files folder.
        assertTrue(path, path.matches(java.util.regex.Pattern.quote(dir.getPath()) + "/cropFiles\\d{13}"));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        assertEquals(picked, crop.intent.getData());
        // The crop writes its output to the newly stored path, given as a file URI.
        assertEquals(Uri.fromFile(new File(path)), Crop.getOutput(crop.intent));
        // An aspect of 1:1 asks for a square crop.
        assertEquals(1, crop.intent.getIntExtra("aspect_x", 0));
        assertEquals(1, crop.intent.getIntExtra("aspect_y", 0));

        // receiveResult matches the result to the intent started for result, so it arrives with
        // REQUEST_CROP.
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals(app.getString(R.string.change_theme_success), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof SettingFragment);
        // isShown needs the view and all its ancestors to be visible, so settings is really on
        // screen and not just added.
        assertTrue(shown(activity).getView().isShown());

        // Crop.RESULT_ERROR with an error extra toasts that exception's message.
        shadow.callOnActivityResult(Crop.REQUEST_CROP, Crop.RESULT_ERROR,
                new Intent().putExtra("error", new IllegalStateException("bad image")));
        assertEquals("bad image", ShadowToast.getTextOfLatestToast());
    }
}
