/*
 * Edit form for one contact received under "key_contact": it fills the name, phone and email
 * fields, and on Done writes them back into the contact and saves it through
 * ContactRepository.updateContact. Each click ends by hiding the keyboard. Cancel returns at once,
 * while Done shows a result toast and returns after an ad.
 */
package com.solnevel.ios13.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.solnevel.ios13.R;
import com.solnevel.ios13.customview.SideBar;
import com.solnevel.ios13.f.ContactEntry;
import com.solnevel.ios13.f.ContactRepository;
import com.solnevel.ios13.util.AppUtils;
import com.solnevel.ios13.util.KeyboardHelper;

import java.util.ArrayList;

public class EditContactFragment extends Fragment implements View.OnClickListener {
    private ContactEntry contact;
    private EditText nameEdit;
    private EditText telEdit;
    private EditText emailEdit;
    private TextView cancelText;
    private TextView doneText;
    private TextView titleText;
    private TextView emailLabel;
    /**
     * Created in onViewCreated and created again on Done before the update.
     */
    private ContactRepository database;

    private void initViews(View view) {
        emailLabel = view.findViewById(R.id.email);
        cancelText = view.findViewById(R.id.tvCancel);
        doneText = view.findViewById(R.id.tvDone);
        titleText = view.findViewById(R.id.ivName);
        nameEdit = view.findViewById(R.id.etFullName);
        telEdit = view.findViewById(R.id.etTel);
        emailEdit = view.findViewById(R.id.etEmail);
        cancelText.setOnClickListener(this);
        doneText.setOnClickListener(this);
        applyTypeface();
    }

    private void goBack() {
        getActivity().onBackPressed();
    }

    private void applyTypeface() {
        Typeface font = AppUtils.getTypeface(getActivity());
        cancelText.setTypeface(font);
        doneText.setTypeface(font);
        titleText.setTypeface(font, Typeface.BOLD);
        nameEdit.setTypeface(font, Typeface.BOLD);
        telEdit.setTypeface(font, Typeface.BOLD);
        emailLabel.setTypeface(font);
        emailEdit.setTypeface(font, Typeface.BOLD);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_contact, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        database = new ContactRepository(getActivity());
        Bundle bundle = getArguments();
        contact = (ContactEntry) bundle.getSerializable("key_contact");
        bundle.getInt("key_index");
        // Starts as the sharp string and is replaced by the uppercased initial only when it equals
        // an entry of SideBar.LETTERS.
        titleText.setText(R.string.sharp);
        // The empty check guards the substring call below, so an unnamed contact keeps the sharp
        // title and an empty name field.
        if(!TextUtils.isEmpty(contact.getDisplayName())) {
            nameEdit.setText(contact.getDisplayName());
            String initial = contact.getDisplayName().substring(0, 1).toUpperCase();
            for (String letter : SideBar.LETTERS) {
                if (letter.equals(initial)) {
                    titleText.setText(initial);
                    break;
                }
            }
        }
        if(!TextUtils.isEmpty(contact.getEmail())) {
            emailEdit.setText(contact.getEmail());
        }
        // Only the first phone number is shown for editing.
        if (contact.getPhones() != null) {
            telEdit.setText(contact.getPhones().get(0));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvCancel:
                goBack();
                break;
            case R.id.tvDone:
                // Replaces the whole phone list with a single entry holding the field text, so
                // other numbers on the contact are not kept, and an empty field gives a list
                // containing one empty string.
                ArrayList<String> list = new ArrayList<>();
                list.add(telEdit.getText().toString());
                contact.setPhones(list);
                contact.setEmail(emailEdit.getText().toString());
                contact.setDisplayName(nameEdit.getText().toString());
                database =  new ContactRepository(getActivity());
                // The same contact object is updated, so the stored id must still identify the row
                // to change.
                if(database.updateContact(contact)) {
                    Toast.makeText(getActivity(),
                            getString(R.string.msg_update_successful), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(),
                            getString(R.string.msg_update_failed), Toast.LENGTH_SHORT).show();
                }
                // Returns through the ad whether or not the update succeeded.
                goBackWithAd();
                break;
            default:
                break;
        }
        // Runs after every click, including ids that match no case.
        KeyboardHelper.hideKeyboard(getActivity());
    }

    /**
     * goBack runs only from the ad's onComplete callback.
     */
    public void goBackWithAd() {
        AppUtils.showAd(getActivity(), new com.contact.utilAdsLock.AdCallback() {
            @Override
            public void onComplete() {
                goBack();
            }
        });
    }
}
