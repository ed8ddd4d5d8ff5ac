/*
 * Lists the contacts that share a first phone number with another contact and lets the user delete
 * entries from that list. onViewCreated wires the views, loads every contact from
 * ContactRepository and builds the duplicates list that backs a DuplicateAdapter. Each removal
 * deletes the contact by id, then reloads and recomputes the list and hands it to the adapter. The
 * back control shows an ad and then replaces this screen with a ContactListFragment through
 * MainActivity.
 */
package com.solnevel.ios13.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.solnevel.ios13.MainActivity;
import com.solnevel.ios13.R;
import com.solnevel.ios13.adapter.DuplicateAdapter;
import com.solnevel.ios13.f.ContactEntry;
import com.solnevel.ios13.f.ContactRepository;
import com.solnevel.ios13.util.AppUtils;

import java.util.ArrayList;

public class DuplicateContactsFragment extends Fragment {
    private ListView listView;
    private TextView backText;
    private TextView titleText;
    /**
     * Shared by removeDuplicates, loadContacts and the removal callback; adapter positions index
     * into it.
     */
    private ArrayList<ContactEntry> duplicates = new ArrayList<>();
    private DuplicateAdapter adapter;
    /**
     * Created in loadContacts and used by the removal callback to delete by id.
     */
    private ContactRepository contactDatabase;

    // Collects contacts sharing the same first phone number; later matches are removed from the given list
    private ArrayList<ContactEntry> removeDuplicates(ArrayList<ContactEntry> contactList) {
        duplicates = new ArrayList<>();
        // The bound is read again on each pass because removals shrink the list; a list of zero or
        // one contacts yields an empty result.
        for (int i = 0; i < contactList.size() - 1; i++) {
            boolean isDuplicate = true;
            int p = i + 1;
            for (int j = p; j < contactList.size(); j++) {
                // Each contact needs a non-null phone list with at least one number.
                if (PhoneNumberUtils.compare(contactList.get(i).getPhones().get(0),
                        contactList.get(j).getPhones().get(0))) {
                    // The first contact of a group is added only on its first match. Example:
                    // first numbers [A, B, A, A] give duplicates [c0, c2, c3] and leave the list
                    // as [c0, c1].
                    if (isDuplicate) {
                        duplicates.add(contactList.get(i));
                    }
                    duplicates.add(contactList.get(j));
                    contactList.remove(contactList.get(j));
                    isDuplicate = false;
                    // Steps back so the element that shifted into the removed slot is compared
                    // next.
                    j--;
                }
            }
        }
        return duplicates;
    }

    private void initViews(View view) {
        backText = view.findViewById(R.id.tvBack);
        titleText = view.findViewById(R.id.tvName);
        listView = view.findViewById(R.id.lv_dulicate);
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBackWithAd();
            }
        });
        applyTypeface();
    }

    private void loadContacts() {
        // Builds a new repository and reloads on every call, so the list reflects deletions
        // already made.
        contactDatabase = new ContactRepository(getActivity());
        ArrayList<ContactEntry> list = contactDatabase.loadContacts();
        duplicates = new ArrayList<>();
        duplicates = removeDuplicates(list);
    }

    /**
     * The host activity must be a MainActivity, because of the cast used for the animated replace.
     */
    private void showContactList() {
        ContactListFragment fragment = new ContactListFragment();
        ((MainActivity) getActivity())
                .replaceFragmentWithAnim(fragment, R.anim.anim_left_to_center, R.anim.anim_center_to_right,
                null);
    }

    private void applyTypeface() {
        Typeface font = AppUtils.getTypeface(getActivity());
        backText.setTypeface(font);
        titleText.setTypeface(font, Typeface.BOLD);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_duplicated_contacts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        loadContacts();

        adapter = new DuplicateAdapter(getActivity(), duplicates, new DuplicateAdapter.OnDuplicateActionListener() {
            @Override
            public void onItemRemoved(int position) {
                boolean isSuccess = contactDatabase.deleteContact(duplicates.get(position).getId());
                if (isSuccess) {
                    Toast.makeText(getActivity(), getString(R.string.msg_delete_successful), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.msg_delete_failed), Toast.LENGTH_SHORT).show();
                }

                // Rebuilt rather than patched, because deleting one of two matching contacts
                // leaves the other with no partner, so it drops out of the list.
                loadContacts();
                adapter.setDuplicates(duplicates);

            }
        });
        listView.setAdapter(adapter);
        listView.setSelected(true);
    }

    public void goBackWithAd() {
        AppUtils.showAd(getActivity(), new com.contact.utilAdsLock.AdCallback() {
            @Override
            public void onComplete() {
                showContactList();
            }
        });
    }
}
