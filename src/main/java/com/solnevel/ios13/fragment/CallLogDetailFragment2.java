/*
 * Shows one number's caller details and its latest call record, and acts on them. onCreateView
 * reads the "number" and "key_index" arguments, looks up the matching ContactEntry and wires the
 * views through findViews, which also starts a ContactsLoadTask. onViewCreated then fills in the
 * block label, name, initial and photo. The task's callback later stores the CallRecord in callLog
 * and binds its count, type, time and duration, and only then is the delete entry shown. onClick
 * routes taps by view id to dialing, messaging, email, favorites, block toggling, deletion,
 * editing or sharing, and most of these read number or contact.
 */
package com.solnevel.ios13.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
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
import com.solnevel.ios13.R;
import com.solnevel.ios13.customview.SideBar;
import com.solnevel.ios13.f.CallLogReader;
import com.solnevel.ios13.f.CallRecord;
import com.solnevel.ios13.f.ContactEntry;
import com.solnevel.ios13.f.ContactRepository;
import com.solnevel.ios13.e.OnCallSelectListener;
import com.solnevel.ios13.ui.activity.AddContactActivity;
import com.solnevel.ios13.ui.activity.EditContactActivity;
import com.solnevel.ios13.ui.incall.ContactsLoadTask;
import com.solnevel.ios13.ui.incall.EndCallActivity;
import com.solnevel.ios13.util.AppUtils;
import com.solnevel.ios13.util.CallHelper;
import com.solnevel.ios13.util.PreferenceStore;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CallLogDetailFragment2 extends Fragment implements View.OnClickListener {

    /**
     * Contact found for number in onCreateView. Its display name picks the edit label, its photo
     * overrides the avatar, and its id, email and phones feed the favorite, mail and edit actions.
     */
    private ContactEntry contact;
    private TextView nameView;
    private TextView indexView;
    private ImageView callAvatarView;
    /**
     * Set when the current number matches an entry in the stored block list. onClick recomputes it
     * from storage on every block tap.
     */
    private boolean isBlocked = false;
    /**
     * Stored block list as one "_"-joined string, read again from PreferenceStore before each use.
     */
    private String blockedNumbers = "";
    private TextView blockView;
    private TextView mobileView;
    private TextView shareView;
    private TextView initialView;
    private TextView addFavoriteView;
    private ContactsLoadTask loadTask;
    private TextView editView;
    /**
     * Latest call record delivered by the load task. It stays null until the callback runs, so the
     * delete entry starts hidden.
     */
    private CallRecord callLog;
    private TextView timeView;
    private TextView dayView;
    private TextView titleView;
    private TextView deleteView;
    private TextView allContactView;
    private TextView durationView;
    private String number;
    private CircleImageView avatarView;
    /**
     * Value of the "key_index" argument, passed unchanged to EditContactActivity.
     */
    private int callIndex;

    private void findViews(View view) {
        this.allContactView = (TextView) view.findViewById(R.id.tvAllContact);
        this.initialView = (TextView) view.findViewById(R.id.ivName);
        this.nameView = (TextView) view.findViewById(R.id.tvName);
        this.shareView = (TextView) view.findViewById(R.id.tvShare);
        this.addFavoriteView = (TextView) view.findViewById(R.id.tvAddFavorite);
        this.editView = (TextView) view.findViewById(R.id.tvEdit);
        LinearLayout backView = (LinearLayout) view.findViewById(R.id.llBack);
        this.avatarView = (CircleImageView) view.findViewById(R.id.ivUser);
        this.blockView = (TextView) view.findViewById(R.id.tvBlock);
        ImageView messageView = (ImageView) view.findViewById(R.id.ivSms);
        ImageView callView = (ImageView) view.findViewById(R.id.ivCall);
        ImageView mailView = (ImageView) view.findViewById(R.id.ivMail);
        ImageView videoView = (ImageView) view.findViewById(R.id.ivVideo);
        this.titleView = (TextView) view.findViewById(R.id.tvNameTitle);
        this.deleteView = (TextView) view.findViewById(R.id.tvDeleteCallLog);
        this.indexView = (TextView) view.findViewById(R.id.tvIndex);
        this.mobileView = (TextView) view.findViewById(R.id.tvMobile);
        this.timeView = (TextView) view.findViewById(R.id.tvTime);
        this.dayView = (TextView) view.findViewById(R.id.tvDay);
        this.durationView = (TextView) view.findViewById(R.id.tvDuration);
        this.callAvatarView = (ImageView) view.findViewById(R.id.ivAvatarInCall);
        // The video button is disabled and gets no listener, so it has no case in onClick.
        videoView.setEnabled(false);
        this.editView.setOnClickListener(this);
        backView.setOnClickListener(this);
        this.shareView.setOnClickListener(this);
        this.addFavoriteView.setOnClickListener(this);
        this.blockView.setOnClickListener(this);
        callView.setOnClickListener(this);
        messageView.setOnClickListener(this);
        mailView.setOnClickListener(this);
        this.deleteView.setVisibility(View.GONE);
        applyTypeface();
        // Must come after the lookups above, because the callback writes into indexView,
        // callAvatarView, titleView, timeView, dayView, durationView and deleteView.
        loadCallLog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_detail_call_log, container, false);
        Bundle args = getArguments();
        // getArguments() is used without a null check, so the fragment must be created with a
        // Bundle holding "number" and "key_index".
        number = args.getString("number");
        callIndex = args.getInt("key_index");
        contact = new ContactRepository(requireContext()).findContactByNumber(number);
        findViews(root);
        // An empty display name switches the edit label to the add string, and onClick then sends
        // that button to AddContactActivity.
        if (TextUtils.isEmpty(contact.getDisplayName())) {
            editView.setText(R.string.add);
        }
        // Default label. onViewCreated switches it to unblock when number is already in the stored
        // list.
        blockView.setText(R.string.block_number);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Blocked numbers are stored as one string separated by "_"
        blockedNumbers = PreferenceStore.Companion.create(requireContext()).getBlockNumbers();
        // Example: stored "111_222_" splits into ["111", "222"], since String.split drops trailing
        // empty pieces. PhoneNumberUtils.compare matches numbers loosely, so differently formatted
        // forms of one number can still match.
        String[] blockNumbers = blockedNumbers.split("_");
        if (!TextUtils.isEmpty(number)) {
            for (String num : blockNumbers) {
                if (PhoneNumberUtils.compare(num, number)) {
                    blockView.setText(R.string.unblock);
                    isBlocked = true;
                    break;
                }
            }
        }
        // The name comes from a separate content-resolver lookup, not from contact. A non-empty
        // name shows name, initial and number. Otherwise the number stands in as name and title,
        // with the generic avatar and the unknown label.
        String contactName = CallHelper.lookupContactName(requireContext().getContentResolver(), number);
        if (!TextUtils.isEmpty(contactName)) {
            initialView.setText(R.string.sharp);
            nameView.setText(contactName);
            // Example: "anna" gives "A". When no SideBar.LETTERS entry equals the initial, the
            // sharp string set just above stays.
            String initial = contactName.substring(0, 1).toUpperCase();
            for (String letter : SideBar.LETTERS) {
                if (letter.equals(initial)) {
                    initialView.setText(initial);
                    break;
                }
            }
            initialView.setVisibility(View.VISIBLE);
            avatarView.setVisibility(View.GONE);
            titleView.setText(contactName);
            mobileView.setText(number);
        } else {
            initialView.setVisibility(View.GONE);
            nameView.setText(number);
            avatarView.setVisibility(View.VISIBLE);
            Glide.with(getActivity()).load(R.drawable.bg_contact).dontAnimate().into(avatarView);
            titleView.setText(number);
            mobileView.setText(R.string.unknown);
        }
        // Runs after both branches, so a contact photo wins over both the initial and the generic
        // avatar.
        if (contact != null) {
            if (contact.getPhotoUri() != null) {
                avatarView.setVisibility(View.VISIBLE);
                Glide.with(getActivity()).load(contact.getPhotoUri()).dontAnimate().into(avatarView);
                initialView.setVisibility(View.GONE);
            }
        }
        view.findViewById(R.id.tvDeleteCallLog).setOnClickListener(this);
    }

    /**
     * A count above 1 shows as "(3)" beside the entry. An outgoing call shows the in-call avatar,
     * and a missed call turns the title red and hides the duration.
     */
    private void bindCallLog(CallRecord detail) {
        if (detail.getCount() > 1) {
            indexView.setVisibility(View.VISIBLE);
            indexView.setText(String.format("(%d)", detail.getCount()));
        } else {
            indexView.setVisibility(View.INVISIBLE);
        }
        if (detail.getType() == CallLog.Calls.OUTGOING_TYPE) {
            callAvatarView.setVisibility(View.VISIBLE);
        } else {
            callAvatarView.setVisibility(View.INVISIBLE);
        }
        if (detail.getType() == CallLog.Calls.MISSED_TYPE) {
            titleView.setTextColor(Color.RED);
        } else {
            titleView.setTextColor(Color.BLACK);
        }
        bindTime(timeView, dayView, detail);
        if (detail.getType() == CallLog.Calls.MISSED_TYPE) {
            durationView.setText("");
            durationView.setVisibility(View.GONE);
        } else {
            durationView.setText(detail.getDurationText());
            durationView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The hour is unpadded and the minute is padded to two digits: 9:05 gives "9:05" and 14:30
     * gives "14:30". A null day label clears and collapses tvDay.
     */
    private void bindTime(TextView tvTime, TextView tvDay, CallRecord entry) {
        String text;
        // HOUR_OF_DAY runs 0 to 23, so the time is shown in 24-hour form.
        int hour = entry.getDate().get(Calendar.HOUR_OF_DAY);
        int minute = entry.getDate().get(Calendar.MINUTE);
        if (minute < 10) {
            text = String.format("%d:0%d", hour, minute);
        } else {
            text = String.format("%d:%d", hour, minute);
        }
        tvTime.setText(text);
        String day = entry.getDayLabel(requireContext());
        if (day == null) {
            tvDay.setText("");
            tvDay.setVisibility(View.GONE);
            return;
        }
        tvDay.setText(day);
        tvDay.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // Each case returns. Ids not listed fall to default and do nothing.
        switch (view.getId()) {
            case R.id.ivCall:
                // A null or empty number makes the call button do nothing.
                if (!TextUtils.isEmpty(number)) {
                    CallHelper.dialNumber(getActivity(), number);
                    return;
                }
                return;
            case R.id.ivMail:
                // Mail needs a contact with a non-empty email. A contact without one gets a toast,
                // and no contact at all does nothing.
                if (contact != null) {
                    if (contact.getEmail() != null && !contact.getEmail().equals("")) {
                        AppUtils.sendEmail(requireContext(), contact.getEmail(), getString(R.string.send_email));
                        return;
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.no_email_address), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                return;
            case R.id.ivSms:
                sendSms();
                return;
            case R.id.llBack:
                finishActivity();
                return;
            case R.id.tvAddFavorite:
                if (contact != null) {
                    // The success toast shows before the id is stored. Favorites are kept by
                    // contact id as a string, the same key FavoritesFragment checks with
                    // isFavorite.
                    Toast.makeText(getActivity(), getString(R.string.successful), Toast.LENGTH_SHORT).show();
                    PreferenceStore.Companion.create(requireContext()).addFavorite(String.valueOf(contact.getId()));
                    return;
                }
                return;
            case R.id.tvBlock:
                // Toggles number by rebuilding the stored list without any match. Example: stored
                // "111_222_" with number "222" saves "111_", sets isBlocked and shows the
                // block_number label. With number "333" nothing matches, so "111_222_333_" is
                // saved and the unblock label shows.
                if (!(number == null || number.isEmpty())) {
                    isBlocked = false;
                    blockedNumbers = PreferenceStore.Companion.create(requireContext()).getBlockNumbers();
                    String[] blockedNumbersArr = blockedNumbers.split("_");
                    blockedNumbers = "";
                    blockView.setText(R.string.block_contact);
                    for (String num : blockedNumbersArr) {
                        if (PhoneNumberUtils.compare(num, number)) {
                            // Every matching entry is dropped, so all duplicates of the number go
                            // in one tap.
                            isBlocked = true;
                        } else {
                            blockedNumbers += num + "_";
                        }
                    }
                    if (isBlocked) {
                        blockView.setText(R.string.block_number);
                    } else {
                        blockView.setText(R.string.unblock);
                        blockedNumbers += number + "_";
                    }

                    // Saved in both directions, so the next onViewCreated reads the new state.
                    PreferenceStore.Companion.create(requireContext()).setBlockNumbers(blockedNumbers);
                    return;
                }
                return;
            case R.id.tvDeleteCallLog:
                deleteCallLog();
                return;
            case R.id.tvEdit:
                if (contact != null) {
                    if (!TextUtils.isEmpty(contact.getDisplayName())) {
                        // Named contacts open the editor with callIndex. Unnamed ones with phones
                        // open the add screen prefilled with the first phone. Anything else does
                        // nothing.
                        EditContactActivity.Companion.start(requireContext(), contact, callIndex);
                        return;
                    } else if (contact.getPhones() != null && contact.getPhones().size() > 0) {
                        AddContactActivity.Companion.start(requireContext(), contact.getPhones().get(0));
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case R.id.tvShare:
                AppUtils.share(requireContext(), number, getString(R.string.share_contact));
                return;
            default:
                return;
        }
    }

    /**
     * Deletes by callLog's id. This only runs after the loader has set callLog, because the delete
     * entry stays hidden until then. A result of -1 keeps the screen open with a failure toast.
     * Any other result shows success and calls finishActivity.
     */
    private void deleteCallLog() {
        List<String> ids = new ArrayList<>();
        ids.add(String.valueOf(callLog.getCallId()));
        if (new CallLogReader(requireContext().getContentResolver()).deleteCalls(ids) == -1) {
            Toast.makeText(getActivity(), getString(R.string.msg_delete_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(getActivity(), getString(R.string.msg_delete_successful), Toast.LENGTH_SHORT).show();
        finishActivity();
    }

    /**
     * Finishes the host only when it is an EndCallActivity. In any other host, back and a
     * successful delete leave the screen open.
     */
    public void finishActivity() {
        Activity activity = getActivity();
        if (activity instanceof EndCallActivity) {
            activity.finish();
        }
    }

    private void loadCallLog() {
        loadTask = new ContactsLoadTask(requireContext().getContentResolver(), new OnCallSelectListener() {
            @Override
            public void onCallSelected(CallRecord record) {
                // Binds only while isAdded(). The delete entry is shown only here, after callLog
                // is set, so deleteCallLog has a record to read.
                if (isAdded()) {
                    callLog = record;
                    bindCallLog(record);
                    deleteView.setVisibility(View.VISIBLE);
                }
            }
        });
        loadTask.execute();
    }

    private void sendSms() {
        // Only null is checked here, so an empty number is still passed to AppUtils.sendSms.
        if (number != null) {
            AppUtils.sendSms(requireContext(), number);
        } else {
            Toast.makeText(getActivity(), getString(R.string.no_phone_number), Toast.LENGTH_SHORT).show();
        }
    }

    private void applyTypeface() {
        Typeface typeface = AppUtils.getTypeface(getActivity());
        allContactView.setTypeface(typeface);
        editView.setTypeface(typeface);
        // Only the name is drawn bold. The other views keep the typeface's normal style.
        nameView.setTypeface(typeface, Typeface.BOLD);
        initialView.setTypeface(typeface);
        shareView.setTypeface(typeface);
        addFavoriteView.setTypeface(typeface);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels only a task that is still running. Deliveries after the fragment has detached
        // are ignored by the isAdded check in the callback.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }
}
