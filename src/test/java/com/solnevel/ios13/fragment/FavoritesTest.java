/*
 * Robolectric tests of the favourites tab (index 0) and of the AddFavoriteFragment picker.
 * Favourites are kept in PreferenceStore as contact ids in string form, and the tests read those
 * same entries back after deletes and picks. row() and rows() look up the RecyclerView in whatever
 * fragment frameLayout holds after an idle, so they always see the screen the last click led to.
 * Adapter position 0 is not a favourite: two favourites give three items, and the first favourite
 * is at position 1.
 */
package com.solnevel.ios13.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.solnevel.ios13.MainActivity;
import com.solnevel.ios13.R;
import com.solnevel.ios13.TestHost;
import com.solnevel.ios13.f.ContactEntry;
import com.solnevel.ios13.ui.activity.DetailContactActivity;
import com.solnevel.ios13.util.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A single store, built on the same application the activity uses, serves both for seeding and
     * for the assertions.
     */
    private final PreferenceStore store = PreferenceStore.Companion.create(app);
    private MainActivity main;

    private void openFavoritesTab() {
        store.setIndexTask(0);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment top() {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    private View row(int position) {
        RecyclerView list = top().getView().findViewById(R.id.rvFavorites);
        // findViewHolderForAdapterPosition returns null for a position with no bound holder, and
        // reading itemView would then throw.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private int rows() {
        return ((RecyclerView) top().getView().findViewById(R.id.rvFavorites)).getAdapter().getItemCount();
    }

    @Test
    public void favouritesListDialsDeletesAndOpensInfo() throws Exception {
        TestHost.register();
        long anna = TestHost.addContact("Anna", "5550001", null, "content://photos/1");
        long bob = TestHost.addContact("Bob", "555-1234", null, null);
        TestHost.addContact("Carl", "5559999", null, null);
        // Favourites are keyed by the id that addContact returned, in string form.
        store.addFavorite(String.valueOf(anna));
        store.addFavorite(String.valueOf(bob));
        openFavoritesTab();

        // Two favourites plus the leading item at position 0.
        assertEquals(3, rows());
        assertEquals("Anna", ((TextView) row(1).findViewById(R.id.tvName)).getText().toString());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.ivAvatar).getVisibility());
        assertEquals("B", ((TextView) row(2).findViewById(R.id.ivName)).getText().toString());
        // Tapping rlSection places a call. Separators are removed from the number, so "555-1234"
        // is dialled as tel:5551234.
        row(2).findViewById(R.id.rlSection).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551234", call.getDataString());

        // rlInfo opens the details screen with the contact as the "key_contact" extra.
        row(1).findViewById(R.id.rlInfo).performClick();
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailContactActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("Anna", ((ContactEntry) info.getSerializableExtra("key_contact")).getDisplayName());

        // Deleting removes only Anna's id. Bob moves up to position 1 and the count drops to 2.
        row(1).findViewById(R.id.delete).performClick();
        assertFalse(store.isFavorite(String.valueOf(anna)));
        assertTrue(store.isFavorite(String.valueOf(bob)));
        assertEquals(2, rows());
        assertEquals("Bob", ((TextView) row(1).findViewById(R.id.tvName)).getText().toString());
    }

    @Test
    public void addFavouriteSearchesJumpsPicksAndCancels() throws Exception {
        TestHost.register();
        long anna = TestHost.addContact("Anna", "5550001", null, null);
        TestHost.addContact("Bob", "555-1234", null, null);
        long carl = TestHost.addContact("Carl", "5559999", null, null);
        // Adds Dora to Kora as eight more contacts, each numbered "20" plus the letter's char
        // code.
        for (char c = 'D'; c <= 'K'; c++) {
            TestHost.addContact(c + "ora", "20" + (int) c, null, null);
        }
        store.addFavorite(String.valueOf(anna));
        openFavoritesTab();

        main.findViewById(R.id.ivAdd).performClick();
        Fragment pick = top();
        assertTrue(pick instanceof AddFavoriteFragment);
        StickyListHeadersListView list = pick.getView().findViewById(R.id.ltv_fragment_add_favorites__name);
        // Slot 2 on the picker's side bar lands Carl at list position 2; this list has no owner
        // row above the contacts.
        ContactListFragmentTest.touchLetter(pick.getView().findViewById(R.id.sideBar), 2);
        assertEquals(2, list.getFirstVisiblePosition());

        // a contact already there
        list.getWrappedList().performItemClick(null, 0, 0);
        assertEquals(app.getString(R.string.exists_contact), ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof AddFavoriteFragment);

        ((TextView) pick.getView().findViewById(R.id.etSearch)).setText("aR");
        assertEquals("Carl,", ContactListFragmentTest.names(list.getAdapter()));
        list.getWrappedList().performItemClick(null, 0, 0);
        // Picking a new contact shows a toast, stores its id and returns to FavoritesFragment,
        // where Carl is added at position 2 after Anna.
        assertEquals(app.getString(R.string.successful), ShadowToast.getTextOfLatestToast());
        assertTrue(store.isFavorite(String.valueOf(carl)));
        assertTrue(top() instanceof FavoritesFragment);
        assertEquals(3, rows());
        assertEquals("Carl", ((TextView) row(2).findViewById(R.id.tvName)).getText().toString());

        // Opening the picker and cancelling returns to the favourites tab with nothing changed.
        top().getView().findViewById(R.id.ivAdd).performClick();
        top().getView().findViewById(R.id.btnCancel).performClick();
        assertTrue(top() instanceof FavoritesFragment);
    }
}
