/*
 * Robolectric test of the recordings screen, opened from settings. Audio files are created in the
 * app's external "recordings" folder with set modification times, the screen is opened through
 * SettingsTest helpers, and each row's name, time and date are read back. The test checks that
 * tapping a row starts an audio viewer for that file, and that deleting a row removes the file and
 * reloads the list from the folder.
 */
package com.solnevel.ios13.fragment;

import static com.solnevel.ios13.fragment.SettingsTest.click;
import static com.solnevel.ios13.fragment.SettingsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solnevel.ios13.MainActivity;
import com.solnevel.ios13.R;
import com.solnevel.ios13.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecorderFragmentTest {

    private static File record(File dir, String name, long modified) throws Exception {
        File file = new File(dir, name);
        // Creates an empty file, and setLastModified gives it the time that decides its place in
        // the list.
        file.createNewFile();
        file.setLastModified(modified);
        return file;
    }

    /**
     * Joins tvName, tvTime and tvDate for each row, with a space after the name and the time and a
     * semicolon after the date.
     */
    private static String shown(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            for (int id : new int[]{R.id.tvName, R.id.tvTime, R.id.tvDate}) {
                s.append(((TextView) row.findViewById(id)).getText()).append(id == R.id.tvDate ? ";" : " ");
            }
        }
        return s.toString();
    }

    @Test
    public void recordingsListPlaysAndDeletesFiles() throws Exception {
        // the host has its external storage mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "recordings");
        dir.mkdirs();
        // Modification times of 3,000,000, 2,000,000 and 1,000,000 ms set the expected order,
        // newest first. notes.txt has the newest time but is not audio, so it must not be listed.
        File ann = record(dir, "5550101_2024-03-09_9-07.mp3", 3_000_000L);
        File other = record(dir, "5557777_2024-12-25_14-30.m4a", 2_000_000L);
        record(dir, "5558888_2024-01-02_8-5.amr", 1_000_000L);
        record(dir, "notes.txt", 4_000_000L);
        MainActivity activity = SettingsTest.openSettings();
        // Ann is added after settings opens but before the recordings screen is built, so her
        // number is shown as her name.
        TestHost.addContact("Ann", "5550101", null, null);
        View recorder = click(activity, activity.findViewById(R.id.rlAudioList)).requireView();
        ListView list = recorder.findViewById(R.id.lvRecorder);
        // A number that matches a contact is shown as the contact's name, and otherwise as the
        // number itself. Minutes are padded, so "8-5" in a file name shows as 8:05, and dates read
        // day/month/year.
        assertEquals("Ann 9:07 09/03/2024;5557777 14:30 25/12/2024;5558888 8:05 02/01/2024;", shown(list));

        row(list, 0).findViewById(R.id.llMain).performClick();
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(ann), play.getData());
        assertEquals("audio/*", play.getType());

        // Deleting row 1 shows "Deleted", removes the file and drops its row.
        row(list, 1).findViewById(R.id.delete).performClick();
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(other.exists());
        assertEquals("Ann 9:07 09/03/2024;5558888 8:05 02/01/2024;", shown(list));
        // a file already gone can't be deleted: the toast says so and the list follows the folder
        ann.delete();
        // The file is already gone, so the delete fails and shows "Delete failed". The list is
        // then reloaded from the folder, so the row disappears anyway.
        row(list, 0).findViewById(R.id.delete).performClick();
        assertEquals("Delete failed", ShadowToast.getTextOfLatestToast());
        assertEquals("5558888 8:05 02/01/2024;", shown(list));

        // click returns the fragment now on screen, and tvBack leads back to SettingFragment.
        assertEquals(SettingFragment.class, click(activity, recorder.findViewById(R.id.tvBack)).getClass());
    }
}
