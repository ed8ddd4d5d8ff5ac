/*
 * Shows one contact passed in through fragment arguments and turns taps on its actions into
 * dialing, messaging, email, sharing, favoriting, blocking, deleting or editing. onCreateView
 * reads the contact and its list index from the arguments and wires the views; onViewCreated then
 * fills them and checks the first phone number against the blocked list, which PreferenceStore
 * keeps as one underscore-joined string. The phone actions use only the first phone number.
 * Leaving through the back control or after a delete goes through an ad, and the activity's back
 * handling runs from the ad's completion callback.
 */
package com.solnevel.ios13.fragment;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.solnevel.ios13.R;
import com.solnevel.ios13.customview.SideBar;
import com.solnevel.ios13.f.ContactEntry;
import com.solnevel.ios13.f.ContactRepository;
import com.solnevel.ios13.ui.activity.EditContactActivity;
import com.solnevel.ios13.util.AppUtils;
import com.solnevel.ios13.util.CallHelper;
import com.solnevel.ios13.util.PreferenceStore;

import de.hdodenhof.circleimageview.CircleImageView;

public class ContactDetailFragment extends Fragment implements View.OnClickListener {
    private ContactEntry contact;
    private CircleImageView avatarImage;
    private TextView allContactText;
    private TextView editText;
    private TextView nameText;
    private TextView telText;
    private TextView shareText;
    private TextView addFavoriteText;
    private LinearLayout backLayout;
    private TextView blockText;
    private TextView deleteText;
    private TextView initialText;
    private TextView mobileText;
    /**
     * Working copy of the stored blocked list; it is read again from PreferenceStore before each
     * use and rebuilt by the block toggle.
     */
    private String blockedNumbers = "";
    /**
     * Set in onViewCreated when the first phone number matches a stored entry, and worked out
     * again on every block tap.
     */
    private boolean isBlocked = false;
    /**
     * Read from the arguments only so that it can be passed on to EditContactActivity.
     */
    private int index;

    private void initViews(View view) {
        mobileText = view.findViewById(R.id.tvMobile);
        allContactText = view.findViewById(R.id.tvAllContact);
        initialText = view.findViewById(R.id.ivName);
        nameText = view.findViewById(R.id.tvName);
        telText = view.findViewById(R.id.tvTel);
        shareText = view.findViewById(R.id.tvShare);
        addFavoriteText = view.findViewById(R.id.tvAddFavorite);
        editText = view.findViewById(R.id.tvEdit);
        backLayout = view.findViewById(R.id.llBack);
        avatarImage = view.findViewById(R.id.ivUser);
        blockText = view.findViewById(R.id.tvBlock);
        deleteText = view.findViewById(R.id.tvDelete);
        ImageView sms = view.findViewById(R.id.ivSms);
        ImageView call = view.findViewById(R.id.ivCall);
        ImageView mail = view.findViewById(R.id.ivMail);
        ImageView video = view.findViewById(R.id.ivVideo);
        // The video icon is disabled and gets no listener, so tapping it does nothing.
        video.setEnabled(false);
        editText.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        telText.setOnClickListener(this);
        shareText.setOnClickListener(this);
        view.findViewById(R.id.tvSendMessage).setOnClickListener(this);
        addFavoriteText.setOnClickListener(this);
        blockText.setOnClickListener(this);
        deleteText.setOnClickListener(this);
        call.setOnClickListener(this);
        sms.setOnClickListener(this);
        mail.setOnClickListener(this);
        // Runs last because it styles the text views assigned above.
        applyTypeface();
    }

    /**
     * Hands off to the activity's back handling, so the fragment must still be attached when this
     * runs.
     */
    private void goBack() {
        getActivity().onBackPressed();
    }

    private void sendSms() {
        // Expects a non-null phone list to hold at least one entry; a null list, or a null or
        // empty first number, shows a toast instead of opening messaging.
        if (contact.getPhones() == null ||
                (contact.getPhones().get(0) == null || contact.getPhones().get(0).isEmpty())) {
            Toast.makeText(getActivity(), getString(R.string.no_phone_number), Toast.LENGTH_SHORT).show();
        } else {
            AppUtils.sendSms(requireContext(), contact.getPhones().get(0));
        }
    }

    private void applyTypeface() {
        Typeface font = AppUtils.getTypeface(getActivity());
        allContactText.setTypeface(font);
        editText.setTypeface(font);
        nameText.setTypeface(font, Typeface.BOLD);
        initialText.setTypeface(font);
        mobileText.setTypeface(font);
        telText.setTypeface(font, Typeface.BOLD);
        shareText.setTypeface(font);
        addFavoriteText.setTypeface(font);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail_contact, container, false);
        Bundle bundle = getArguments();
        // The arguments must be present and must carry the contact under "key_contact" and the
        // index under "key_index".
        contact = (ContactEntry) bundle.getSerializable("key_contact");
        index = bundle.getInt("key_index");
        initViews(view);
        // Default label; onViewCreated switches it to the unblock text when the number is already
        // stored.
        blockText.setText(R.string.block_contact);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        blockedNumbers = PreferenceStore.Companion.create(requireContext()).getBlockNumbers();
        // For a stored value of "111_222_" the split gives ["111", "222"], because String.split
        // drops trailing empty strings.
        String[] numbers = blockedNumbers.split("_");
        if (contact.getPhones() != null && !contact.getPhones().get(0).isEmpty()) {
            for (int i = 0; i < numbers.length; i++) {
                // PhoneNumberUtils.compare ignores formatting differences, so a stored number can
                // match the contact's number even when the two are written differently.
                if (PhoneNumberUtils.compare(numbers[i], contact.getPhones().get(0))) {
                    blockText.setText(R.string.unblock);
                    isBlocked = true;
                    break;
                }
            }
        }
        nameText.setText(contact.getDisplayName());
        // Takes the first character of the display name, so the name must not be empty.
        String initial = contact.getDisplayName().substring(0, 1).toUpperCase();
        // With a photo URI, Glide loads it into the round avatar and the letter bubble is hidden;
        // without one, only the letter bubble shows.
        if (contact.getPhotoUri() != null) {
            avatarImage.setVisibility(View.VISIBLE);
            Glide.with(getActivity())
                    .load(contact.getPhotoUri())
                    .dontAnimate()
                    .into(avatarImage);
            initialText.setVisibility(View.GONE);
        } else {
            initialText.setVisibility(View.VISIBLE);
            avatarImage.setVisibility(View.GONE);
        }
        // Shows the sharp string unless the uppercased initial equals an entry of SideBar.LETTERS;
        // for the name "alice" the bubble shows "A" only if "A" is in that array.
        initialText.setText(R.string.sharp);
        for (String letter : SideBar.LETTERS) {
            if (letter.equals(initial)) {
                initialText.setText(initial);
                break;
            }
        }
        // Left empty when there is no phone list; the tel and call handlers test this displayed
        // text rather than the contact.
        telText.setText(contact.getPhones() == null
                ? "" : contact.getPhones().get(0));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llBack:
                goBackWithAd();
                break;
            case R.id.tvEdit:
                EditContactActivity.Companion.start(requireContext(), contact, index);
                break;
            case R.id.tvTel:
                if (telText.getText().equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.no_phone_number), Toast.LENGTH_SHORT).show();
                } else {
                    CallHelper.dialNumber(getActivity(), contact.getPhones().get(0));
                }
                break;
            case R.id.tvShare:
                // Checks only for a null list before sharing the first number.
                if (contact.getPhones() == null) {
                    Toast.makeText(getActivity(), getString(R.string.no_phone_number), Toast.LENGTH_SHORT).show();
                } else {
                    AppUtils.share(requireContext(), contact.getPhones().get(0), getString(R.string.share_contact));
                }
                break;
            case R.id.tvAddFavorite:
                Toast.makeText(getActivity(), getString(R.string.successful), Toast.LENGTH_SHORT).show();
                // Favorites are stored by the contact id turned into a string; the success toast
                // is shown before the store call.
                PreferenceStore.Companion.create(requireContext()).addFavorite(contact.getId() + "");
                break;
            case R.id.tvSendMessage:
                sendSms();
                break;
            case R.id.ivSms:
                sendSms();
                break;
            case R.id.ivCall:
                if (telText.getText().equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.no_phone_number), Toast.LENGTH_SHORT).show();
                } else {
                    CallHelper.dialNumber(getActivity(), contact.getPhones().get(0));
                }
                break;
            case R.id.ivMail:
                if (contact.getEmail() == null || contact.getEmail().equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.no_email_address), Toast.LENGTH_SHORT).show();
                } else {
                    AppUtils.sendEmail(requireContext(), contact.getEmail(), getString(R.string.send_email));
                }
                break;
            case R.id.tvBlock:
                if (contact.getPhones() == null || contact.getPhones().get(0).isEmpty()) {
                    Toast.makeText(getActivity(), getString(R.string.no_phone_number), Toast.LENGTH_SHORT).show();
                    return;
                }
                isBlocked = false;
                // Reads the stored list again, then rebuilds blockedNumbers from every entry that
                // does not match this contact's first number.
                blockedNumbers = PreferenceStore.Companion.create(requireContext()).getBlockNumbers();
                String[] numbers = blockedNumbers.split("_");
                blockedNumbers = "";
                blockText.setText(R.string.block_contact);
                // Toggles the label depending on whether the number is already in the blocked list
                for (String number : numbers) {
                    if (PhoneNumberUtils.compare(number, contact.getPhones().get(0))) {
                        isBlocked = true;
                    } else {
                        blockedNumbers += number + "_";
                    }
                }
                // Example: stored "111_222_" and contact number 222 gives the rebuilt "111_",
                // isBlocked true and the block_number label; with contact number 333 the result is
                // "111_222_333_" and the unblock label.
                if (isBlocked) {
                    blockText.setText(R.string.block_number);
                } else {
                    blockText.setText(R.string.unblock);
                    blockedNumbers += contact.getPhones().get(0) + "_";
                }
                // Saves the rebuilt string, so a tap either removes the matching entries or adds
                // this number.
                PreferenceStore.Companion.create(requireContext()).setBlockNumbers(blockedNumbers);
                break;
            case R.id.tvDelete:
                ContactRepository repository = new ContactRepository(requireContext());
                // On success the activity result is set to RESULT_OK for its caller, and the id is
                // removed from favorites, before leaving through the ad.
                if (repository.deleteContact(contact.getId())) {
                    Toast.makeText(getActivity(),
                            getString(R.string.msg_delete_successful), Toast.LENGTH_SHORT).show();
                    getActivity().setResult(Activity.RESULT_OK);
                    PreferenceStore.Companion.create(requireContext()).removeFavorite(contact.getId() + "");
                    goBackWithAd();
                } else {
                    Toast.makeText(getActivity(),
                            getString(R.string.msg_delete_failed), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Navigation happens only once the ad's onComplete callback fires.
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
