/*
 * Shows the settings menu and routes taps on its four rows. The fragment is the click listener for
 * every row. The rate row hands off to AppUtils.rateApp and stays on this screen. The other three
 * rows replace this screen in MainActivity with RecorderFragment, BlockFragment or
 * DuplicateContactsFragment, sliding in from the right.
 */
package com.solnevel.ios13.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solnevel.ios13.MainActivity;
import com.solnevel.ios13.R;
import com.solnevel.ios13.util.AppUtils;

public class SettingFragment extends Fragment implements View.OnClickListener {

    /**
     * These views are only styled; clicks go to the enclosing row layouts set up in initViews.
     */
    private TextView settingTitle, rateText, audioListText, blockText, duplicateText;

    private void initViews(View view) {
        settingTitle = view.findViewById(R.id.tvSetting);
        rateText = view.findViewById(R.id.tvRate);
        audioListText = view.findViewById(R.id.tvAudioList);
        blockText = view.findViewById(R.id.tvBlock);
        duplicateText = view.findViewById(R.id.tvDuplicate);
        // The listeners sit on the row layouts, so a tap anywhere in a row counts, and onClick
        // tells the rows apart by view id.
        view.findViewById(R.id.rlRate).setOnClickListener(this);
        view.findViewById(R.id.rlAudioList).setOnClickListener(this);
        view.findViewById(R.id.rlBlock).setOnClickListener(this);
        view.findViewById(R.id.rlDuplicate).setOnClickListener(this);
        applyTypeface();
    }

    private void applyTypeface() {
        Typeface typeface = AppUtils.getTypeface(getActivity());
        // The title and all four row labels use the same bold face from AppUtils.
        settingTitle.setTypeface(typeface, Typeface.BOLD);
        rateText.setTypeface(typeface,Typeface.BOLD);
        audioListText.setTypeface(typeface,Typeface.BOLD);
        blockText.setTypeface(typeface,Typeface.BOLD);
        duplicateText.setTypeface(typeface,Typeface.BOLD);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    @Override
    public void onClick(View v) {
        Fragment fragment;
        // The rate row and unknown ids return before navigation, so fragment is always assigned
        // when the replace call is reached. The animations are the reverse of those
        // RecorderFragment uses to come back here.
        switch (v.getId()) {
            case R.id.rlRate:
                AppUtils.rateApp(requireContext());
                return;
            case R.id.rlAudioList:
                fragment = new RecorderFragment();
                break;
            case R.id.rlBlock:
                fragment = new BlockFragment();
                break;
            case R.id.rlDuplicate:
                fragment = new DuplicateContactsFragment();
                break;
            default:
                return;
        }
        ((MainActivity) getActivity()).replaceFragmentWithAnim(fragment, R.anim.anim_right_to_center, R.anim.anim_center_to_left, null);
    }
}
