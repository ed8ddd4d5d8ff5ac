/*
 * Lists the device's contacts in a sticky-header list with a header row showing the user's name, a
 * search box that filters by name, and a letter side bar that jumps to a section. onViewCreated
 * loads the contacts, runs setupViews, builds contactNames in the same order as allContacts and
 * installs the adapter on those names. Filtering replaces the adapter's names and filteredContacts
 * together, so a clicked list position maps back to a contact in filteredContacts. The list
 * header, side bar and item clicks are wired only when at least one contact exists.
 */
package com.solnevel.ios13.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solnevel.ios13.R;
import com.solnevel.ios13.adapter.ContactAdapter;
import com.solnevel.ios13.customview.SideBar;
import com.solnevel.ios13.f.ContactEntry;
import com.solnevel.ios13.f.ContactRepository;
import com.solnevel.ios13.ui.activity.AddContactActivity;
import com.solnevel.ios13.ui.activity.DetailContactActivity;
import com.solnevel.ios13.util.AppUtils;
import com.solnevel.ios13.util.KeyboardHelper;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Of the listener methods, only onTextChanged, onTouchingLetterChanged and onItemClick have
 * bodies.
 */
public class ContactListFragment extends Fragment
        implements AdapterView.OnItemClickListener, StickyListHeadersListView.OnStickyHeaderOffsetChangedListener,
        StickyListHeadersListView.OnStickyHeaderChangedListener,
        StickyListHeadersListView.OnHeaderClickListener, SideBar.OnTouchingLetterChangedListener, TextWatcher {
    private StickyListHeadersListView contactList;
    private ArrayList<ContactEntry> allContacts = new ArrayList<>();
    /**
     * Display names parallel to allContacts, one per entry in the same order; the adapter is built
     * on this list.
     */
    private ArrayList<String> contactNames = new ArrayList();
    private ContactAdapter contactAdapter;
    /**
     * Added as the list's first row, so every list position is one ahead of its contact index.
     */
    private View headerView;
    private TextView nameText;
    private TextView initialText;
    private ImageView clearSearchButton;
    private EditText searchEditText;
    private TextView contactHintLabel;
    /**
     * Contacts currently shown, index-aligned with the names last given to the adapter; after an
     * empty query it is the same list object as allContacts.
     */
    private ArrayList<ContactEntry> filteredContacts = new ArrayList<>();

    /**
     * Relies on allContacts already being loaded: the header views, side bar and item clicks are
     * bound only when it is non-empty, so nameText stays null otherwise.
     */
    private void setupViews(View view) {
        TextView emptyView = view.findViewById(R.id.empty);
        contactList = view.findViewById(R.id.list);
        contactList.setEmptyView(emptyView);
        clearSearchButton = view.findViewById(R.id.ivCancel);
        searchEditText = view.findViewById(R.id.etSearch);
        searchEditText.addTextChangedListener(this);
        // Emptying the search text fires onTextChanged, which resets the filter to the full list.
        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSearchButton.setVisibility(View.INVISIBLE);
                searchEditText.setText("");
                KeyboardHelper.hideKeyboard(getActivity());
            }
        });
        view.findViewById(R.id.ivAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the add-contact screen with an empty number.
                AddContactActivity.Companion.start(getContext(), "");
            }
        });
        if (allContacts.size() > 0) {
            nameText = headerView.findViewById(R.id.tv_name_user);
            initialText = headerView.findViewById(R.id.tv_image);
            SideBar mSideBar = view.findViewById(R.id.sideBar);
            mSideBar.setOnTouchingLetterChangedListener(this);
            contactList.setOnItemClickListener(this);
        }
        contactHintLabel = view.findViewById(R.id.contact);
        applyTypeface();
    }

    /**
     * Matches case-insensitively on substrings, so "an" keeps "Ann" and "Dana". For each matching
     * name the first entry with that exact display name is added, so two contacts sharing a
     * matching name both resolve to the first entry. The adapter then receives names rebuilt from
     * filteredContacts, keeping both lists aligned. An empty query restores the full names and
     * sets filteredContacts to allContacts itself.
     */
    private void filterContacts(String name) {
        filteredContacts = new ArrayList<>();
        if (name.isEmpty()) {
            contactAdapter.setNames(contactNames);
            filteredContacts = allContacts;
        } else {
            filteredContacts = new ArrayList<>();
            for (int i = 0; i < contactNames.size(); i++) {
                String contactName = contactNames.get(i) + "";
                if (contactName.toUpperCase().contains(name.toUpperCase()) || contactName.toUpperCase().startsWith(name.toUpperCase())) {
                    // Take the first contact carrying this display name
                    for (ContactEntry entry : allContacts) {
                        if (entry.getDisplayName().equals(contactName)) {
                            filteredContacts.add(entry);
                            break;
                        }
                    }
                }
            }
            ArrayList<String> filteredNames = new ArrayList<>();
            for (int i = 0; i < filteredContacts.size(); i++) {
                filteredNames.add(filteredContacts.get(i).getDisplayName());
            }
            contactAdapter.setNames(filteredNames);
        }
    }

    private void applyTypeface() {
        Typeface typeface = AppUtils.getTypeface(getActivity());
        contactHintLabel.setTypeface(typeface, Typeface.BOLD);
        searchEditText.setTypeface(typeface);
        // nameText and initialText are only found when setupViews saw contacts, hence the null
        // check.
        if (nameText != null) {
            nameText.setTypeface(typeface, Typeface.BOLD);
            initialText.setTypeface(typeface);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);
        // Inflated with a null parent because it is attached later through addHeaderView.
        headerView = getActivity().getLayoutInflater().inflate(R.layout.list_header, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ContactRepository repository = new ContactRepository(getActivity());
        allContacts = repository.loadContacts();
        filteredContacts = allContacts;
        // Counted before setupViews so the list setup below runs only when contacts were loaded.
        int contactNumber = filteredContacts.size();
        setupViews(view);
        if (contactNumber > 0) {
            contactNames.clear();
            for (ContactEntry entry : allContacts) {
                contactNames.add(entry.getDisplayName());
            }
            ContactRepository repo2 = new ContactRepository(getActivity());
            Account googleAccount = repo2.findGoogleAccount(AccountManager.get((getActivity())));
            // Without a Google account the header shows the my_name string; otherwise it shows the
            // account name up to its last "@", so a name of the form local@domain shows local. The
            // header initial is the first character of that name in upper case.
            String name = googleAccount == null
                    ? getString(R.string.my_name) : googleAccount.name.substring(0, googleAccount.name.lastIndexOf("@"));
            contactAdapter = new ContactAdapter(getActivity(), contactNames);
            contactList.setOnHeaderClickListener(this);
            contactList.setOnStickyHeaderChangedListener(this);
            contactList.setOnStickyHeaderOffsetChangedListener(this);
            contactList.addHeaderView(headerView);
            nameText.setText(name);
            String initial = name.substring(0, 1).toUpperCase();
            initialText.setText(initial);
            contactList.setEmptyView(view.findViewById(R.id.empty));
            contactList.setDrawingListUnderStickyHeader(true);
            contactList.setAreHeadersSticky(true);
            contactList.setAdapter(contactAdapter);
            contactList.setStickyHeaderTopOffset(-20);
            contactList.setFastScrollEnabled(false);
            contactList.setFastScrollAlwaysVisible(false);
        }
    }


    @Override
    public void onStickyHeaderOffsetChanged(StickyListHeadersListView l, View header, int offset) {
    }

    @Override
    public void onStickyHeaderChanged(StickyListHeadersListView l, View header, int itemPosition, long headerId) {
    }

    @Override
    public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // The clear button is visible only while the box has text; filtering runs only when
        // contacts exist, since contactAdapter is created only then.
        clearSearchButton.setVisibility(charSequence.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        if (allContacts.size() > 0) {
            filterContacts(charSequence.toString());
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void onTouchingLetterChanged(String alphabet) {
        // A position of -1 leaves the list where it is; otherwise the header row count is added
        // because adapter positions do not include the header.
        int position = contactAdapter.getPositionForLetter(String.valueOf(alphabet.charAt(0)));
        if (position != -1) {
            contactList.setSelection(position + contactList.getHeaderViewsCount());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the list header
        if (position > 0) {
            ContactEntry entry = filteredContacts.get(position - 1);
            DetailContactActivity.Companion.start(getActivity(), entry, 200);
        }
        // The keyboard is hidden on every click, including one on the header.
        KeyboardHelper.hideKeyboard(getActivity());
    }
}
