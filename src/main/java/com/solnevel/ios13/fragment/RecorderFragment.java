/*
 * Shows the recordings returned by AppUtils in a swipe list, opens a tapped one in an external
 * audio viewer, deletes one on request and returns to SettingFragment after an ad. onViewCreated
 * binds the views through initViews. setupList then loads the list and builds a RecordAdapter
 * whose callbacks read the recordings field by position. That field and the adapter's list must
 * stay the same, so after a deletion the list is reloaded from storage and handed to the adapter
 * with setRecords.
 */
package com.solnevel.ios13.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.contact.utilAdsLock.AdCallback;
import com.daimajia.swipe.util.Attributes;
import com.solnevel.ios13.MainActivity;
import com.solnevel.ios13.R;
import com.solnevel.ios13.adapter.RecordAdapter;
import com.solnevel.ios13.f.LookupKey;
import com.solnevel.ios13.util.AppUtils;

import java.io.File;
import java.util.ArrayList;

public class RecorderFragment extends Fragment {

    private ListView listView;
    private TextView backButton, recorderTitle;
    private File selectedFile;
    /**
     * The adapter callbacks read this field when they run, so a position indexes into whatever
     * list the field holds at that moment.
     */
    private ArrayList<LookupKey> recordings = new ArrayList<>();
    private RecordAdapter adapter;

    private void initViews(View view) {
        listView = view.findViewById(R.id.lvRecorder);

        backButton = view.findViewById(R.id.tvBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick();
            }
        });
        recorderTitle = view.findViewById(R.id.tvRecorder);
        // Styles both text views, so it runs only after both have been found.
        applyTypeface();
    }

    /**
     * Each call replaces the field with a fresh list. An adapter built on the previous list keeps
     * showing it until setRecords is called. The result is empty when storage is unavailable.
     */
    private ArrayList<LookupKey> loadRecordings() {
        recordings = new ArrayList<>();
        if (AppUtils.isStorageAvailable())
            recordings.addAll(AppUtils.getRecordings(requireContext()));
        return recordings;
    }

    /**
     * Opens settings with the reverse of the animation pair that SettingFragment uses to open this
     * screen; the host activity must be a MainActivity.
     */
    private void navigateToSettings() {
        Fragment fragment = new SettingFragment();
        ((MainActivity) getActivity()).replaceFragmentWithAnim(fragment, R.anim.anim_left_to_center, R.anim.anim_center_to_right, null);
    }

    private void applyTypeface() {
        Typeface typeface = AppUtils.getTypeface(getActivity());
        recorderTitle.setTypeface(typeface, Typeface.BOLD);
        backButton.setTypeface(typeface);
    }

    private void setupList() {
        recordings = loadRecordings();
        adapter = new RecordAdapter(getActivity(), recordings, new RecordAdapter.OnRecordActionListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                selectedFile = new File(recordings.get(position).getPath());
                intent.setDataAndType(Uri.fromFile(selectedFile), "audio/*");

                startActivity(intent);
            }

            @Override
            public void remove(int position) {
                selectedFile = new File(recordings.get(position).getPath());
                boolean deleted = selectedFile.delete();
                // The list is reloaded from storage whether or not the delete worked, and the
                // toast reports which of the two happened.
                recordings = new ArrayList<>();
                recordings = loadRecordings();
                adapter.setRecords(recordings);
                Toast.makeText(getActivity(), deleted ? getString(R.string.msg_delete_successful) : getString(R.string.msg_delete_failed), Toast.LENGTH_SHORT).show();
            }

        });

        // Single mode lets only one row be swiped open at a time.
        adapter.setMode(Attributes.Mode.Single);
        listView.setAdapter(adapter);
        listView.setSelected(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recorder, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // setupList replaces this list again through loadRecordings.
        recordings = new ArrayList<>();
        setupList();
    }

    /**
     * Navigation waits for the ad callback. Nothing changes until onComplete runs.
     */
    public void onBackClick() {
        AppUtils.showAd(getActivity(), new AdCallback() {
                    @Override
                    public void onComplete() {
                        navigateToSettings();
                    }
                }
        );
    }
}
