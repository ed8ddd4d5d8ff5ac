/*
 * Shows a form for a new contact's name, phone number and email, which can open with the phone
 * field already filled from the fragment arguments. Views are looked up and styled once the layout
 * exists. A Done tap builds a contact from the fields and hands it to the repository, and the
 * screen closes only when the repository reports success. Cancel just goes back.
 */
package com.solnevel.ios13.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.solnevel.ios13.R;
import com.solnevel.ios13.f.ContactEntry;
import com.solnevel.ios13.f.ContactRepository;
import com.solnevel.ios13.util.AppUtils;
import com.solnevel.ios13.util.KeyboardHelper;

import java.util.ArrayList;

public class AddContactFragment extends Fragment implements View.OnClickListener {
    private TextView nameView;
    private EditText fullNameInput;
    private EditText telInput;
    private EditText emailInput;
    private TextView cancelView;
    private TextView doneView;
    private TextView newContactView;

    /**
     * Must run after inflation, because it binds the click listeners that the onClick switch
     * relies on; it ends by applying the app font to the views it just found.
     */
    private void initViews(View view) {
        nameView = (TextView) view.findViewById(R.id.ivName);
        emailInput = (EditText) view.findViewById(R.id.etEmail);
        fullNameInput = (EditText) view.findViewById(R.id.etFullName);
        telInput = (EditText) view.findViewById(R.id.etTel);
        cancelView = (TextView) view.findViewById(R.id.tvCancel);
        doneView = (TextView) view.findViewById(R.id.tvDone);
        doneView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        newContactView = (TextView) view.findViewById(R.id.tvNewContact);
        applyTypeface();
    }

    private void applyTypeface() {
        Typeface defaultFont = AppUtils.getTypeface(getActivity());
        newContactView.setTypeface(defaultFont, Typeface.BOLD);
        emailInput.setTypeface(defaultFont);
        fullNameInput.setTypeface(defaultFont);
        telInput.setTypeface(defaultFont);
        doneView.setTypeface(defaultFont);
        cancelView.setTypeface(defaultFont);
        nameView.setTypeface(defaultFont);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_contact, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // The phone field is filled only when arguments exist, and the value is read under the
        // "number" key; with no arguments the field stays as inflated.
        Bundle args = getArguments();
        if (args != null) {
            String tel = args.getString("number");
            telInput.setText(tel);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvDone: {
                // Saving needs at least one of name or phone, and email alone is not enough. The
                // number list then holds exactly one entry, which is an empty string when only a
                // name was typed.
                if (!fullNameInput.getText().toString().equals("") || !telInput.getText().toString().equals("")) {
                    ContactRepository contactRepository = new ContactRepository(getActivity());
                    String name = fullNameInput.getText().toString();
                    ArrayList<String> number = new ArrayList<>();
                    number.add(telInput.getText().toString());
                    String email = emailInput.getText().toString();

                    // The entry gets id 0, null for its other unknown fields and false for its
                    // flag. The repository's boolean result decides between going back and staying
                    // on the form with an error toast.
                    boolean isAdded = contactRepository.addContact(new ContactEntry(0, null, name, number, false, email, 0L, null));
                    if (isAdded) {
                        Toast.makeText(getActivity(), getString(R.string.add_contact_success), Toast.LENGTH_SHORT).show();
                        getActivity().onBackPressed();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.err_add_contact), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.msg_empty_name_number), Toast.LENGTH_SHORT).show();
                }
            }
            break;
            case R.id.tvCancel:
                getActivity().onBackPressed();
                break;
        }
        // Runs after every click, including ids outside the switch, so the keyboard is hidden
        // whether the form saved, failed or was cancelled.
        KeyboardHelper.hideKeyboard(getActivity());
    }
}
