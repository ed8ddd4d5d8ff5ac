/*
 * Shows the details of one call-log record passed in the fragment arguments and lets the user act
 * on its number: call, text, email, share, block or unblock, add to favorites, edit or add the
 * matching contact, and delete the record. onCreateView reads the record and looks up the contact
 * by number, then initViews wires the views and binds the record; onViewCreated then fills in the
 * block label, name header and avatar. Blocked numbers live in PreferenceStore as one
 * underscore-joined string, read on display and rewritten on each block toggle. Leaving the
 * screen, by back or after a successful delete, waits for an ad callback.
 */
package com.solnevel.ios13.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.contact.utilAdsLock.AdCallback;
import com.solnevel.ios13.R;
import com.solnevel.ios13.customview.SideBar;
import com.solnevel.ios13.f.CallLogReader;
import com.solnevel.ios13.f.CallRecord;
import com.solnevel.ios13.f.ContactEntry;
import com.solnevel.ios13.f.ContactRepository;
import com.solnevel.ios13.ui.activity.AddContactActivity;
import com.solnevel.ios13.ui.activity.EditContactActivity;
import com.solnevel.ios13.util.AppUtils;
import com.solnevel.ios13.util.CallHelper;
import com.solnevel.ios13.util.PreferenceStore;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Every clickable view registers this fragment as its listener, so all actions are routed through
 * the single onClick switch on view id.
 */
public class CallLogDetailFragment extends Fragment implements View.OnClickListener {
    private TextView allContactsView;
    private TextView initialView;
    private TextView nameView;
    private TextView shareView;
    private TextView addFavoriteView;
    private TextView editView;
    private CircleImageView avatarView;
    private TextView blockView;
    /**
     * Set in onCreateView from the arguments before initViews runs; every binding and every action
     * reads it.
     */
    private CallRecord callLog;
    private TextView nameTitleView;
    private TextView indexView;
    private TextView mobileView;
    private ImageView inCallAvatar;
    private TextView durationView;
    private TextView timeView;
    private TextView dayView;
    /**
     * Contact found by the record's number; its display name, id, phones, email and photo decide
     * which actions are offered and what the header shows.
     */
    private ContactEntry contact;
    /**
     * Underscore-joined list: a stored value "111_222_" splits into "111" and "222", and the
     * trailing separator adds no empty element because split drops trailing empty strings.
     */
    private String blockedNumbers = "";
    /**
     * True once the record's number matches a stored blocked number.
     */
    private boolean isBlocked = false;
    /**
     * Passed unchanged to EditContactActivity when the edit action opens the editor.
     */
    private int callIndex;

    /**
     * The hour is written without padding and the minute always with two digits, so 14:30 shows as
     * "14:30". The day label comes from the record; when it is null the day view is cleared and
     * set to GONE so it takes no space.
     */
    private void bindTime(TextView timeView, TextView dayView, CallRecord callLog) {
        int hour = callLog.getDate().get(Calendar.HOUR_OF_DAY);
        int minute = callLog.getDate().get(Calendar.MINUTE);
        String time;
        // Minutes below ten get a literal zero in front, so 9:05 shows as "9:05" rather than
        // "9:5".
        if (minute < 10) {
            time = String.format("%d:0%d", hour, minute);
        } else {
            time = String.format("%d:%d", hour, minute);
        }
        timeView.setText(time);
        String dayText = callLog.getDayLabel(getContext());
        if (dayText == null) {
            dayView.setText("");
            dayView.setVisibility(View.GONE);
        } else {
            dayView.setText(dayText);
            dayView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A record with no name shows its number as the title and the unknown label in the number
     * slot. A count above one shows, for example, "(3)" for three grouped calls. Outgoing calls
     * show the in-call icon, and missed calls get a red title and no duration. INVISIBLE keeps the
     * count and icon slots in the layout, while GONE collapses the duration of a missed call.
     */
    private void bindCallLog(CallRecord callLog) {
        if (callLog.getName() == null || callLog.getName().isEmpty()) {
            nameTitleView.setText(callLog.getNumber());
            mobileView.setText(R.string.unknown);
        } else {
            nameTitleView.setText(callLog.getName());
            mobileView.setText(callLog.getNumber());
        }
        if (callLog.getCount() > 1) {
            indexView.setVisibility(View.VISIBLE);
            indexView.setText(String.format("(%d)", callLog.getCount()));
        } else {
            indexView.setVisibility(View.INVISIBLE);
        }
        if (callLog.getType() == CallLog.Calls.OUTGOING_TYPE) {
            inCallAvatar.setVisibility(View.VISIBLE);
        } else {
            inCallAvatar.setVisibility(View.INVISIBLE);
        }
        if (callLog.getType() == CallLog.Calls.MISSED_TYPE) {
            nameTitleView.setTextColor(Color.RED);
        } else {
            nameTitleView.setTextColor(Color.BLACK);
        }
        bindTime(timeView, dayView, callLog);
        if (callLog.getType() == CallLog.Calls.MISSED_TYPE) {
            durationView.setText("");
            durationView.setVisibility(View.GONE);
        } else {
            durationView.setText(callLog.getDurationText());
            durationView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must run after callLog is assigned because it ends by binding it. The back, SMS, call, mail
     * and video views are kept as locals since only their listeners or enabled state are needed;
     * the video button is disabled and gets no listener. The delete view is wired later in
     * onViewCreated.
     */
    private void initViews(View view) {
        allContactsView = view.findViewById(R.id.tvAllContact);
        initialView = view.findViewById(R.id.ivName);
        nameView = view.findViewById(R.id.tvName);
        shareView = view.findViewById(R.id.tvShare);
        addFavoriteView = view.findViewById(R.id.tvAddFavorite);
        editView = view.findViewById(R.id.tvEdit);
        LinearLayout backButton = view.findViewById(R.id.llBack);
        avatarView = view.findViewById(R.id.ivUser);
        blockView = view.findViewById(R.id.tvBlock);
        ImageView smsButton = view.findViewById(R.id.ivSms);
        ImageView callButton = view.findViewById(R.id.ivCall);
        ImageView emailButton = view.findViewById(R.id.ivMail);
        ImageView videoButton = view.findViewById(R.id.ivVideo);
        nameTitleView = view.findViewById(R.id.tvNameTitle);
        indexView = view.findViewById(R.id.tvIndex);
        mobileView = view.findViewById(R.id.tvMobile);
        timeView = view.findViewById(R.id.tvTime);
        dayView = view.findViewById(R.id.tvDay);
        durationView = view.findViewById(R.id.tvDuration);
        inCallAvatar = view.findViewById(R.id.ivAvatarInCall);
        videoButton.setEnabled(false);
        editView.setOnClickListener(this);
        backButton.setOnClickListener(this);
        shareView.setOnClickListener(this);
        addFavoriteView.setOnClickListener(this);
        blockView.setOnClickListener(this);
        callButton.setOnClickListener(this);
        smsButton.setOnClickListener(this);
        emailButton.setOnClickListener(this);
        applyTypeface();
        bindCallLog(callLog);
    }

    /**
     * The id list holds the record's call id followed by every entry of its names list. A
     * deleteCalls result of -1 is treated as failure; any other value counts as success and also
     * leaves the screen after the ad.
     */
    private void deleteCallLog() {
        List<String> ids = new ArrayList<>();
        ids.add(String.valueOf(callLog.getCallId()));
        ids.addAll(callLog.names);
        int result = new CallLogReader(getContext().getContentResolver()).deleteCalls(ids);
        if (result == -1) {
            Toast.makeText(getActivity(), getString(R.string.msg_delete_failed), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), getString(R.string.msg_delete_successful), Toast.LENGTH_SHORT).show();
            showAdThenGoBack();
        }
    }

    /**
     * Delegates to the host activity's back handling, so the fragment leaves the same way as on a
     * back press.
     */
    private void goBack() {
        getActivity().onBackPressed();
    }

    /**
     * Only a null number is refused with a toast; an empty number is still handed to
     * AppUtils.sendSms.
     */
    private void sendSms() {
        if (callLog.getNumber() != null) {
            AppUtils.sendSms(getContext(), callLog.getNumber());
        } else {
            Toast.makeText(getActivity(), getString(R.string.no_phone_number), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Applies the app typeface to the header labels, with the name in bold; the call-row views
     * bound in bindCallLog keep their own font.
     */
    private void applyTypeface() {
        Typeface typeface = AppUtils.getTypeface(getActivity());
        allContactsView.setTypeface(typeface);
        editView.setTypeface(typeface);
        nameView.setTypeface(typeface, Typeface.BOLD);
        initialView.setTypeface(typeface);
        shareView.setTypeface(typeface);
        addFavoriteView.setTypeface(typeface);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail_call_log, container, false);
        Bundle arguments = getArguments();
        // The record is read as a Serializable under "key_call_history" and the index under
        // "key_index"; callLog must be set here before initViews binds it.
        callLog = (CallRecord) arguments.getSerializable("key_call_history");
        callIndex = arguments.getInt("key_index");
        ContactRepository repository = new ContactRepository(getContext());
        // The lookup result drives the edit label, the favorite button and the avatar photo.
        contact = repository.findContactByNumber(callLog.getNumber());
        initViews(view);
        // With no display name the edit button reads "add", matching onClick, which then opens the
        // add-contact screen instead of the editor.
        if (TextUtils.isEmpty(contact.getDisplayName())) {
            editView.setText(R.string.add);
        }
        // A contact id of 0 is treated as no saved contact, so the favorite action is hidden.
        if (contact == null || contact.getId() == 0) {
            addFavoriteView.setVisibility(View.GONE);
        }
        // Starts from the block label; onViewCreated switches it to unblock when the number is
        // already stored.
        blockView.setText(R.string.block_number);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each stored number is compared with the record's number through
        // PhoneNumberUtils.compare, which also matches numbers that differ only in formatting, and
        // the loop stops at the first match. A record without a number skips the check and stays
        // unblocked.
        blockedNumbers = PreferenceStore.Companion.create(getContext()).getBlockNumbers();
        String[] blockedNumberList = blockedNumbers.split("_");
        if (callLog.getNumber() != null && !callLog.getNumber().isEmpty()) {
            for (String singleNumber : blockedNumberList) {
                if (PhoneNumberUtils.compare(singleNumber, callLog.getNumber())) {
                    blockView.setText(R.string.unblock);
                    isBlocked = true;
                    break;
                }
            }
        }
        // A named record shows an initial badge instead of the avatar; an unnamed one shows its
        // number as the name and a default background image.
        String contactName = callLog.getName();
        if (!TextUtils.isEmpty(contactName)) {
            // The sharp string is the fallback badge text, replaced below by the uppercase first
            // letter only when that letter is in SideBar.LETTERS.
            initialView.setText(R.string.sharp);
            nameView.setText(contactName);
            String initial = contactName.substring(0, 1).toUpperCase();
            // Show the initial only if the side bar has that letter
            for (String character : SideBar.LETTERS) {
                if (character.equals(initial)) {
                    initialView.setText(initial);
                    break;
                }
            }
            initialView.setVisibility(View.VISIBLE);
            avatarView.setVisibility(View.GONE);
        } else {
            initialView.setVisibility(View.GONE);
            avatarView.setVisibility(View.VISIBLE);
            nameView.setText(callLog.getNumber());
            Glide.with(getActivity()).load(R.drawable.bg_contact).dontAnimate().into((ImageView) avatarView);
        }
        // A contact photo takes precedence over both branches above: the avatar shows the photo
        // and the initial badge is hidden.
        if (contact != null && contact.getPhotoUri() != null) {
            avatarView.setVisibility(View.VISIBLE);
            Glide.with(getActivity()).load(contact.getPhotoUri()).dontAnimate().into((ImageView) avatarView);
            initialView.setVisibility(View.GONE);
        }
        // The delete view is found here rather than in initViews; its click goes to deleteCallLog.
        view.findViewById(R.id.tvDeleteCallLog).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llBack:
                showAdThenGoBack();
                break;
            case R.id.tvDeleteCallLog:
                deleteCallLog();
                break;
            // With a display name the contact opens in the editor together with callIndex;
            // otherwise the add-contact screen opens prefilled with the first phone, and nothing
            // happens when the contact has no phones.
            case R.id.tvEdit:
                if (!TextUtils.isEmpty(contact.getDisplayName())) {
                    EditContactActivity.Companion.start(getContext(), contact, callIndex);
                } else {
                    if (contact.getPhones() != null && contact.getPhones().size() > 0) {
                        AddContactActivity.Companion.start(getContext(), contact.getPhones().get(0));
                    }
                }
                break;
            // Favorites are stored by contact id as a string, and only for a saved contact with a
            // non-zero id.
            case R.id.tvAddFavorite:
                if (contact != null && contact.getId() != 0) {
                    Toast.makeText(getActivity(), getString(R.string.successful), Toast.LENGTH_SHORT).show();
                    PreferenceStore.Companion.create(getContext()).addFavorite(String.valueOf(contact.getId()));
                }
                break;
            // Toggles the block state by rebuilding the stored string. With "111_222_" stored and
            // number 222, the loop keeps "111_" and sets isBlocked, so the number is removed and
            // the label returns to block. With number 333 nothing matches, "333_" is appended to
            // give "111_222_333_", and the label becomes unblock. The rebuilt string is then
            // saved.
            case R.id.tvBlock:
                if (callLog.getNumber() != null && !callLog.getNumber().isEmpty()) {
                    isBlocked = false;
                    blockedNumbers = PreferenceStore.Companion.create(getContext()).getBlockNumbers();
                    String[] blockedNumberList = blockedNumbers.split("_");
                    String number;
                    blockedNumbers = "";
                    blockView.setText(R.string.block_contact);
                    // Rebuild the stored list without this number; add it if it was not there
                    for (String singleNumber : blockedNumberList) {
                        number = singleNumber;
                        if (PhoneNumberUtils.compare(number, callLog.getNumber())) {
                            isBlocked = true;
                        } else {
                            blockedNumbers += (number + "_");
                        }
                    }
                    // Here isBlocked means the number was found and dropped, so the screen now
                    // offers blocking again.
                    if (isBlocked) {
                        blockView.setText(R.string.block_number);
                    } else {
                        blockView.setText(R.string.unblock);
                        blockedNumbers += (callLog.getNumber() + "_");
                    }
                    PreferenceStore.Companion.create(getContext()).setBlockNumbers(blockedNumbers);
                }
                break;
            case R.id.tvShare:
                AppUtils.share(getContext(), callLog.getNumber(), getString(R.string.share_contact));
                break;
            // Dials only a non-empty number.
            case R.id.ivCall:
                if (!TextUtils.isEmpty(callLog.getNumber())) {
                    CallHelper.dialNumber(getActivity(), callLog.getNumber());
                }
                break;
            case R.id.ivMail:
                // Emailing needs a found contact; a null or empty address only shows a toast.
                if (contact != null) {
                    if (contact.getEmail() == null || contact.getEmail().equals("")) {
                        Toast.makeText(getActivity(), getString(R.string.no_email_address), Toast.LENGTH_SHORT).show();
                    } else {
                        AppUtils.sendEmail(getContext(), contact.getEmail(), getString(R.string.send_email));
                    }
                }
                break;
            case R.id.ivSms:
                sendSms();
                break;
        }
    }

    /**
     * goBack runs only when the ad callback's onComplete fires, so the screen stays open until the
     * ad flow finishes.
     */
    public void showAdThenGoBack() {
        AppUtils.showAd(getActivity(), new AdCallback() {
            @Override
            public void onComplete() {
                goBack();
            }
        });
    }
}
