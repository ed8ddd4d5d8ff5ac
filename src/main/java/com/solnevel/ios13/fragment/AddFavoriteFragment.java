/*
 * Lets the user pick a contact to add to favorites from a searchable, letter-indexed list. When
 * the view is created, all contacts are loaded from the repository, the ones already stored as
 * favorites are collected, and the adapter is built from their display names. Typing in the search
 * box narrows both the adapter's names and filteredContacts, which must stay in the same order
 * because a tap position is looked up in filteredContacts. A tap stores the contact id as a
 * favorite unless it already is one, then returns to the favorites screen.
 */
package com.solnevel.ios13.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.solnevel.ios13.MainActivity;
import com.solnevel.ios13.R;
import com.solnevel.ios13.adapter.ContactAdapter;
import com.solnevel.ios13.customview.SideBar;
import com.solnevel.ios13.f.ContactEntry;
import com.solnevel.ios13.f.ContactRepository;
import com.solnevel.ios13.util.AppUtils;
import com.solnevel.ios13.util.KeyboardHelper;
import com.solnevel.ios13.util.PreferenceStore;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AddFavoriteFragment extends Fragment implements TextWatcher, SideBar.OnTouchingLetterChangedListener, AdapterView.OnItemClickListener {
    /**
     * Display names of allContacts in the same order; this is what the unfiltered adapter shows
     * and what filtering scans.
     */
    private ArrayList<String> contactNames = new ArrayList<>();
    /**
     * Contacts currently shown, index-aligned with the adapter's names; onItemClick reads from it
     * by row position.
     */
    private ArrayList<ContactEntry> filteredContacts = new ArrayList<>();
    private ArrayList<ContactEntry> allContacts = new ArrayList<>();
    /**
     * Contacts that were already favorites when the view was created; onItemClick checks new picks
     * against this snapshot.
     */
    private ArrayList<ContactEntry> existingContacts;
    private EditText searchInput;
    private ContactAdapter adapter;
    private ImageView clearButton;
    private Button cancelButton;
    private TextView contactLabel;
    private StickyListHeadersListView listView;
    private TextView titleView;

    private void initViews(View view) {
        cancelButton = (Button) view.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FavoritesFragment fragment = new FavoritesFragment();
                ((MainActivity) getActivity()).replaceFragmentWithAnim(fragment, R.anim.anim_left_to_center, R.anim.anim_center_to_right, null);
                KeyboardHelper.hideKeyboard(getActivity());
            }
        });
        listView = (StickyListHeadersListView) view.findViewById(R.id.ltv_fragment_add_favorites__name);
        clearButton = (ImageView) view.findViewById(R.id.ivCancel);
        searchInput = (EditText) view.findViewById(R.id.etSearch);
        searchInput.addTextChangedListener(this);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
                clearButton.setVisibility(View.INVISIBLE);
                KeyboardHelper.hideKeyboard(getActivity());
            }
        });

        // The side bar and item clicks are wired only when contacts exist. onViewCreated loads
        // allContacts before calling this, and the adapter these handlers use is created only in
        // that case.
        if (allContacts.size() > 0) {
            SideBar sideBar = (SideBar) view.findViewById(R.id.sideBar);
            sideBar.setOnTouchingLetterChangedListener(this);

            listView.setOnItemClickListener(this);
        }
        contactLabel = (TextView) view.findViewById(R.id.tv_contact);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        applyTypeface();
    }

    /**
     * An empty filter restores the full list by pointing filteredContacts at allContacts itself
     * rather than a copy. Otherwise names are matched as case-insensitive substrings and kept in
     * contactNames order. Example: the filter "an" keeps "Anna" and "Ivan" but not "Bob".
     */
    private void filterContacts(String filter) {
        if (filter.isEmpty()) {
            adapter.setNames(contactNames);
            filteredContacts = allContacts;
        } else {
            filteredContacts = new ArrayList<>();
            for (int i = 0; i < this.contactNames.size(); i++) {
                String name = this.contactNames.get(i);
                if (name.toUpperCase().contains(filter.toUpperCase()) || name.toUpperCase().startsWith(filter.toUpperCase())) {
                    // Only the first contact with a matching name is taken.
                    for (ContactEntry entry : allContacts) {
                        if (entry.getDisplayName().equals(name)) {
                            filteredContacts.add(entry);
                            break;
                        }
                    }
                }
            }
            // The names are rebuilt from filteredContacts, so each adapter row lines up with the
            // contact a tap on it resolves to.
            ArrayList<String> displayNames = new ArrayList<>();
            for (int i=0; i < filteredContacts.size(); i++) {
                displayNames.add(filteredContacts.get(i).getDisplayName());
            }
            adapter.setNames(displayNames);
        }
    }

    /**
     * Creates a PreferenceStore for each contact and keeps the contacts whose id, turned into a
     * string, is recorded as a favorite.
     */
    private void loadExistingContacts() {
        existingContacts = new ArrayList<>();
        for (ContactEntry entry : allContacts) {
            if (PreferenceStore.Companion.create(requireContext()).isFavorite(String.valueOf(entry.getId()))) {
                existingContacts.add(entry);
            }
        }
    }

    private void applyTypeface() {
        Typeface defaultFont = AppUtils.getTypeface(getActivity());
        titleView.setTypeface(defaultFont);
        contactLabel.setTypeface(defaultFont, Typeface.BOLD);
        cancelButton.setTypeface(defaultFont);
        searchInput.setTypeface(defaultFont);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_favorite, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // allContacts must be loaded before initViews, because its listener wiring checks the size
        // of this list.
        allContacts = new ContactRepository(getActivity()).loadContacts();
        filteredContacts = allContacts;
        loadExistingContacts();
        int contactCount = allContacts.size();
        initViews(view);
        if (contactCount > 0) {
            this.contactNames.clear();
            for (ContactEntry entry: this.allContacts) {
                this.contactNames.add(entry.getDisplayName());
            }
            adapter = new ContactAdapter(getActivity(), this.contactNames);
            listView.setEmptyView(view.findViewById(R.id.empty));
            listView.setDrawingListUnderStickyHeader(true);
            listView.setAreHeadersSticky(true);
            listView.setAdapter(adapter);
            listView.setStickyHeaderTopOffset(-20);
            listView.setFastScrollEnabled(false);
            listView.setFastScrollAlwaysVisible(false);
        }
    }

    @Override
    public void afterTextChanged(Editable arg0) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * position indexes filteredContacts, so this relies on the adapter showing exactly that list.
     * A duplicate is found by comparing ids with existingContacts.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        boolean isValid = true;
        for (int i=0; i < existingContacts.size(); i++) {
            if (this.filteredContacts.get(position).getId() == existingContacts.get(i).getId()) {
                isValid = false;
                break;
            }
        }

        if (isValid) {
            Toast.makeText(getActivity(), getString(R.string.successful), Toast.LENGTH_SHORT).show();
            int idContact = filteredContacts.get(position).getId();
            // The id is stored as a string, the same form that loadExistingContacts checks with
            // isFavorite.
            PreferenceStore.Companion.create(requireContext()).addFavorite(String.valueOf(idContact));
            FavoritesFragment fragment = new FavoritesFragment();
            ((MainActivity) getActivity()).replaceFragmentWithAnim(fragment, R.anim.anim_left_to_center, R.anim.anim_center_to_right, null);
        } else {
            Toast.makeText(getActivity(), getString(R.string.exists_contact), Toast.LENGTH_SHORT).show();
        }
        KeyboardHelper.hideKeyboard(getActivity());
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The clear button is shown only while the search text is non-empty.
        clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);

        // Filtering is skipped when there are no contacts, since the adapter is never created in
        // that case.
        if (this.allContacts.size() > 0) {
            this.filterContacts(s.toString());
        }
    }

    @Override
    public void onTouchingLetterChanged(String s) {
        // Only the first character of the touched letter is used, and a result of -1 leaves the
        // list where it is.
        int position = adapter.getPositionForLetter(String.valueOf(s.charAt(0)));
        if(position != -1){
            listView.setSelection(position);
        }
    }
}
