/*
 * Lists favorite contacts and lets the user call, remove or open each one, or move to a screen for
 * adding more. onViewCreated loads every contact and keeps those whose id PreferenceStore marks as
 * favorite. The list starts with an empty-string placeholder at index 0, followed by ContactEntry
 * items, so every click handler ignores position 0 and casts the rest. The adapter and the click
 * callbacks are both given the same favorites list.
 */
package com.solnevel.ios13.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solnevel.ios13.MainActivity;
import com.solnevel.ios13.R;
import com.solnevel.ios13.adapter.ContactAdapter2;
import com.solnevel.ios13.f.ContactEntry;
import com.solnevel.ios13.f.ContactRepository;
import com.solnevel.ios13.ui.activity.DetailContactActivity;
import com.solnevel.ios13.util.AppUtils;
import com.solnevel.ios13.util.CallHelper;
import com.solnevel.ios13.util.PreferenceStore;

import java.util.ArrayList;

public class FavoritesFragment extends Fragment implements View.OnClickListener {
    private ArrayList<ContactEntry> contacts;
    /**
     * Holds Object because index 0 is a String placeholder and the rest are ContactEntry items.
     */
    private ArrayList<Object> favorites = new ArrayList<>();
    private ContactAdapter2 adapter;
    private RecyclerView recyclerView;
    private TextView titleView;

    private void findViews(View view) {
        ImageView addView = (ImageView) view.findViewById(R.id.ivAdd);
        this.titleView = (TextView) view.findViewById(R.id.tv_favorites);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.rvFavorites);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        this.recyclerView.setHasFixedSize(true);
        addView.setOnClickListener(this);
        applyTypeface();
    }

    private void applyTypeface() {
        Typeface typeface = AppUtils.getTypeface(getActivity());
        this.titleView.setTypeface(typeface, Typeface.BOLD);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favorites, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findViews(view);
        contacts = new ContactRepository(getActivity()).loadContacts();
        // loadFavorites always adds the placeholder, so favorites.size() > 0 holds once it has
        // run. The adapter is therefore set whenever any contact exists, even with no favorites.
        if (contacts.size() > 0) {
            loadFavorites();
            if (favorites.size() > 0) {
                adapter = new ContactAdapter2(getActivity(), favorites, new ContactAdapter2.ContactClickListener() {
                    @Override
                    public void onContactClick(int position) {
                        // Position 0 is the String placeholder, and casting it to ContactEntry
                        // would throw.
                        if (position > 0) {
                            ContactEntry entry = (ContactEntry) favorites.get(position);
                            // Dials the entry's first stored phone.
                            CallHelper.dialNumber(getActivity(), entry.getPhones().get(0));
                        }
                    }

                    @Override
                    public void onDeleteClick(int position) {
                        if (position > 0) {
                            ContactEntry entry = (ContactEntry) favorites.get(position);
                            // The id leaves the stored favorites first, and then the adapter drops
                            // the row at the same position.
                            PreferenceStore.Companion.create(requireContext()).removeFavorite(String.valueOf(entry.getId()));
                            adapter.removeItem(position);
                        }
                    }

                    @Override
                    public void onInfoClick(int position) {
                        if (position > 0) {
                            ContactEntry entry = (ContactEntry) favorites.get(position);
                            DetailContactActivity.Companion.start(FavoritesFragment.this.getActivity(), entry, 100);
                        }
                    }
                });
                this.recyclerView.setAdapter(this.adapter);
                this.recyclerView.setSelected(true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the add icon uses this listener, so any click opens AddFavoriteFragment.
        // getActivity() is cast to MainActivity, which must host this fragment.
        AddFavoriteFragment fragment = new AddFavoriteFragment();
        ((MainActivity) getActivity()).replaceFragmentWithAnim(fragment, R.anim.anim_right_to_center, R.anim.anim_center_to_left, null);
    }

    // The first item is an empty header placeholder
    private void loadFavorites() {
        // A new list is built on each call, so earlier entries are not carried over.
        this.favorites = new ArrayList<>();
        this.favorites.add("");
        for (ContactEntry c : this.contacts) {
            // Matches by contact id as a string, the same key the detail screen stores when a
            // favorite is added.
            if (PreferenceStore.Companion.create(requireContext()).isFavorite(String.valueOf(c.getId()))) {
                this.favorites.add(c);
            }
        }
    }
}
