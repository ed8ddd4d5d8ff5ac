/*
 * Builds a number from taps on a dial pad into dialedNumber, shows it, and hands the string to
 * dialing or contact creation. Each of the twelve key views appends its own text. The delete
 * button drops the last character on a tap and clears everything on a long press. Every change
 * goes through updateDisplay, which shortens long input to its last 15 characters and hides the
 * add and delete buttons while the string is empty. newInstance stores a starting number under
 * "number", onViewCreated copies it into dialedNumber, and onResume shows it.
 */
package com.solnevel.ios13.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.solnevel.ios13.R;
import com.solnevel.ios13.customview.FontIosTextView;
import com.solnevel.ios13.ui.activity.AddContactActivity;
import com.solnevel.ios13.util.AppUtils;
import com.solnevel.ios13.util.CallHelper;

public class KeypadFragment extends Fragment {
    private static final String NUMBER = "number";
    private FontIosTextView numberView;
    private String dialedNumber = "";
    private ImageButton addButton;
    private ImageButton deleteButton;
    /**
     * Digit, star and sharp keys. Each key appends whatever text its view shows, so the layout
     * decides which characters can enter dialedNumber.
     */
    private int[] numberButtonIds = new int[]{R.id.btnNum1, R.id.btnNum2, R.id.btnNum3, R.id.btnNum4, R.id.btnNum5, R.id.btnNum6, R.id.btnNum7, R.id.btnNum8, R.id.btn_num9, R.id.btnNum0, R.id.btn_star, R.id.btnSharp};

    private void findViews(View view) {
        this.numberView = (FontIosTextView) view.findViewById(R.id.tvNumber);
        this.numberView.setText("");
        this.addButton = (ImageButton) view.findViewById(R.id.btnAdd);
        ((ImageView) view.findViewById(R.id.ivCall)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes dialedNumber as it stands, including when it is empty.
                CallHelper.dialNumber(getActivity(), dialedNumber);
            }
        });
        this.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddContactActivity.Companion.start(KeypadFragment.this.requireContext(), dialedNumber);
            }
        });
        this.deleteButton = (ImageButton) view.findViewById(R.id.btnDelete);
        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // updateDisplay hides this button whenever dialedNumber is empty. Each tap removes
                // exactly one trailing character.
                dialedNumber = dialedNumber.substring(0, dialedNumber.length() - 1);
                updateDisplay();
            }
        });
        this.deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the short-click handler does not also
                // run.
                dialedNumber = "";
                updateDisplay();
                return true;
            }
        });
        for (int keyId : this.numberButtonIds) {
            final FontIosTextView keyView = (FontIosTextView) view.findViewById(keyId);
            // Every key gets the app typeface and the pressed-state background.
            keyView.setTypeface(AppUtils.getTypeface(getActivity()));
            keyView.setBackgroundResource(R.drawable.ic_numpress);
            keyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialedNumber += keyView.getText().toString();
                    updateDisplay();
                }
            });
        }
    }

    public static KeypadFragment newInstance(String number) {
        KeypadFragment fragment = new KeypadFragment();
        Bundle bundle = new Bundle();
        bundle.putString(NUMBER, number);
        fragment.setArguments(bundle);
        return fragment;
    }

    // Shows only the last 15 digits of long numbers
    private void updateDisplay() {
        // Example: an 18-character entry "123456789012345678" shows as "...456789012345678", and
        // the full string is still the one dialed.
        if (this.dialedNumber.length() > 15) {
            this.numberView.setText(String.format("...%s", this.dialedNumber.substring(this.dialedNumber.length() - 15)));
        } else {
            this.numberView.setText(this.dialedNumber);
        }
        // Add and delete stay hidden until at least one character has been typed.
        if (this.dialedNumber.length() == 0) {
            this.addButton.setVisibility(View.INVISIBLE);
            this.deleteButton.setVisibility(View.INVISIBLE);
            return;
        }
        this.addButton.setVisibility(View.VISIBLE);
        this.deleteButton.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_keypad, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findViews(view);
        // Set after findViews, because numberView is only assigned there.
        this.numberView.setTypeface(AppUtils.getTypeface(getActivity()));
        Bundle args = getArguments();
        if (args != null) {
            // A missing key gives "". The display is not refreshed here; onResume does that.
            this.dialedNumber = args.getString(NUMBER, "");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateDisplay();
    }
}
