/*
 * Shows the list of blocked phone numbers and lets the user add or remove them. The numbers live
 * in preferences as one string, with each number followed by "_". loadBlockedNumbers splits that
 * string into blockedNumbers (the raw pieces) and blockedList (empty pieces dropped). Adding
 * through the dialog and removing by swipe both rewrite the string, reload it and push the new
 * list into the adapter. Going back shows an ad first and opens settings only when the ad
 * completes.
 */
package com.solnevel.ios13.fragment;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.contact.utilAdsLock.AdCallback;
import com.solnevel.ios13.MainActivity;
import com.solnevel.ios13.R;
import com.solnevel.ios13.adapter.BlockAdapter;
import com.solnevel.ios13.util.AppUtils;
import com.solnevel.ios13.util.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

public class BlockFragment extends Fragment {
    private ListView blockListView;
    private String[] blockedNumbers;
    private List<String> blockedList;
    private String blockedNumbersText;
    private ImageView addButton;
    private TextView titleView;
    private TextView backView;
    private BlockAdapter adapter;
    /**
     * Set to true each time the add dialog opens, and set to false when the typed number matches a
     * stored one.
     */
    private boolean isNewNumber;

    public BlockFragment() {
        this.blockedNumbersText = "";
        this.blockedList = new ArrayList<>();
        this.isNewNumber = true;
    }

    private void initViews(View view) {
        titleView = (TextView) view.findViewById(R.id.tvContactList);
        addButton = (ImageView) view.findViewById(R.id.ivAdd);
        blockListView = (ListView) view.findViewById(R.id.lvBlock);
        backView = (TextView) view.findViewById(R.id.tvBack);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BlockFragment.this.goBack();
            }
        });
        applyTypeface();
    }

    // Blocked numbers are stored as a single "_"-separated string.
    private void loadBlockedNumbers() {
        blockedNumbersText = PreferenceStore.Companion.create(requireContext()).getBlockNumbers();
        // String.split drops trailing empty strings, so "111_222_" gives ["111","222"]. A leading
        // or doubled "_" leaves empty pieces, which the loop below skips.
        blockedNumbers = blockedNumbersText.split("_");
        blockedList = new ArrayList<>();
        for (String number : blockedNumbers) {
            if (!number.equals("")) {
                blockedList.add(number);
            }
        }
    }

    private void openSettings() {
        Fragment fragment = new SettingFragment();
        ((MainActivity) this.getActivity()).replaceFragmentWithAnim(
                fragment, R.anim.anim_left_to_center, R.anim.anim_center_to_right, null);
    }

    private void applyTypeface() {
        Typeface defaultFont = AppUtils.getTypeface(this.getActivity());
        titleView.setTypeface(defaultFont, Typeface.BOLD);
        backView.setTypeface(defaultFont);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_block, container, false);
        // Views are bound here, before onViewCreated uses blockListView and addButton.
        initViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadBlockedNumbers();
        this.adapter = new BlockAdapter(this.getActivity(), (ArrayList<String>) this.blockedList, new BlockAdapter.OnBlockActionListener() {
            @Override
            public void onItemRemoved(int position) {
                // Rebuilds the stored string from blockedNumbers, leaving out every piece equal to
                // the removed entry, so any repeats of that number are removed too. Example: with
                // "111_222_" and position 1, the result is "111_".
                BlockFragment.this.blockedNumbersText = "";
                for (String number : blockedNumbers) {
                    if (!number.equals(blockedList.get(position))) {
                        BlockFragment.this.blockedNumbersText = String.format(
                                "%s%s", BlockFragment.this.blockedNumbersText, number + "_");
                    }
                }
                PreferenceStore.Companion.create(requireContext()).setBlockNumbers(BlockFragment.this.blockedNumbersText);
                // Reloading keeps blockedNumbers and blockedList matched to what was just saved
                // before the adapter receives the new list.
                BlockFragment.this.loadBlockedNumbers();
                BlockFragment.this.adapter.setBlocks((ArrayList<String>) blockedList);
            }
        });
        // Single mode lets only one row stay swiped open at a time.
        this.adapter.setMode(com.daimajia.swipe.util.Attributes.Mode.Single);
        this.blockListView.setAdapter(adapter);
        this.blockListView.setSelected(true);
        this.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BlockFragment.this.isNewNumber = true;
                final Dialog dialog = new Dialog(BlockFragment.this.getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.layout_add_block);
                final EditText numberInput = (EditText) dialog.findViewById(R.id.etNumber);
                TextView cancelView = (TextView) dialog.findViewById(R.id.tvCancel);
                TextView doneView = (TextView) dialog.findViewById(R.id.tvDone);
                // The stored string is read again when the dialog opens, so Done compares against
                // and appends to the saved value as it was at that moment.
                BlockFragment.this.blockedNumbersText = PreferenceStore.Companion.create(requireContext()).getBlockNumbers();
                BlockFragment.this.blockedNumbers = blockedNumbersText.split("_");
                cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                doneView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // PhoneNumberUtils.compare matches numbers loosely, so a number typed with
                        // different formatting than a stored one still counts as a duplicate.
                        for (String number : blockedNumbers) {
                            if (PhoneNumberUtils.compare(number, numberInput.getText().toString())) {
                                BlockFragment.this.isNewNumber = false;
                            }
                        }

                        // An empty input is rejected before the duplicate flag is checked. In
                        // every branch the dialog then closes and the list reloads.
                        if (numberInput.getText().toString().isEmpty()) {
                            Toast.makeText(BlockFragment.this.getActivity(), getString(R.string.no_phone_number), Toast.LENGTH_SHORT).show();
                        } else if (BlockFragment.this.isNewNumber) {
                            // Each new number is appended with its own trailing "_", so the stored
                            // format keeps one separator after every number.
                            BlockFragment.this.blockedNumbersText = BlockFragment.this.blockedNumbersText + numberInput.getText().toString() + "_";
                            PreferenceStore.Companion.create(requireContext()).setBlockNumbers(BlockFragment.this.blockedNumbersText);
                            Toast.makeText(BlockFragment.this.getActivity(), "Add phone number succeed!", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(BlockFragment.this.getActivity(), "Phone number exist!", Toast.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                        BlockFragment.this.loadBlockedNumbers();
                        BlockFragment.this.adapter.setBlocks((ArrayList<String>) blockedList);
                    }
                });
                dialog.show();
            }
        });
    }

    public void goBack() {
        // Navigation happens only inside the ad callback, so the screen stays until onComplete
        // runs.
        AppUtils.showAd(BlockFragment.this.getActivity(), new AdCallback() {
            @Override
            public void onComplete() {
                BlockFragment.this.openSettings();
            }
        });
    }
}
