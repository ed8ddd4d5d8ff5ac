/*
 * Static helpers for the call screens. They read the number and contact name of a telecom Call,
 * start the incoming, outgoing and end-call screens and their services, place calls with a SIM
 * slot choice, clear missed-call flags, post the missed-call notice and toggle the speaker. An
 * incoming call goes through showIncomingCall, which gets the number with getCallNumber and the
 * name with lookupContactName before starting IncomingCallService; startOutgoingCallService
 * follows the same steps. Dialing goes through callWithSimChoice, which ends in dialWithSlot or
 * dialNumber. The class keeps no state of its own; the remembered default SIM slot lives in
 * PreferenceStore.
 */
package com.solnevel.ios13.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Settings;
import android.telecom.Call;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.solnevel.ios13.MainActivity;
import com.solnevel.ios13.R;
import com.solnevel.ios13.e.OnItemCheckedListener;
import com.solnevel.ios13.f.CallRecord;
import com.solnevel.ios13.ui.incall.EndCallActivity;
import com.solnevel.ios13.ui.incall.IncomingCallActivity;
import com.solnevel.ios13.ui.incall.IncomingCallService;
import com.solnevel.ios13.ui.incall.InCallServiceImpl;
import com.solnevel.ios13.ui.incall.OnGoingCallService;
import com.solnevel.ios13.ui.incall.OutGoingCallActivity;
import com.solnevel.ios13.ui.incall.OutGoingCallService;
import com.solnevel.ios13.ui.incall.CallManager;

import java.util.List;

import support.permission.util.PermissionHelper;
import telephony.sim.SimSlotChecker;

public class CallHelper {

    /**
     * Queries the phone lookup filter URI for the encoded number and returns the display name of
     * the first match. No match, a null cursor or any exception gives an empty string, which the
     * callers pass on as the name.
     */
    public static String lookupContactName(ContentResolver resolver, String incomingNumber) {
        String contact = "";
        try {
            Cursor cursor = resolver.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(incomingNumber)), new String[]{PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    contact = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
                }
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return contact;
    }

    /**
     * Reads the scheme-specific part of the call's handle URI, so a handle of tel:5551234 gives
     * 5551234.
     */
    public static String getCallNumber(Call call) {
        Intent intent = new Intent();
        intent.setData(call.getDetails().getHandle());
        return intent.getData().getSchemeSpecificPart();
    }

    public static void endOngoingCall() {
        try {
            // Any failure to disconnect is printed and dropped, and callers get no signal.
            CallManager.INSTANCE.disconnectCall();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static void showSimSelectDialog(final Activity activity, final OnItemCheckedListener onItemCheckedListener) {
        // Nothing is shown for an activity that is already finishing.
        if (activity.isFinishing())
            return;
        final Dialog dialog = new Dialog(activity);
        final Window window = dialog.getWindow();
        if (window != null) {
            // The title feature is requested before setContentView, because Android requires
            // window features to be set before content is added.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.setContentView(R.layout.select_sim_dialog);
            // The dialog is not cancelable, so it closes only when a SIM row is tapped. Each row
            // reports its slot index, 0 or 1, along with the checkbox state, then dismisses the
            // dialog.
            dialog.setCancelable(false);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            final View simOne = dialog.findViewById(R.id.rlSim1);
            final View simTwo = dialog.findViewById(R.id.rlSim2);
            final CheckBox useThis = dialog.findViewById(R.id.cbUseThis);

            simOne.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onItemCheckedListener.onItemChecked(0, useThis.isChecked());
                    dialog.dismiss();
                }
            });

            simTwo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onItemCheckedListener.onItemChecked(1, useThis.isChecked());
                    dialog.dismiss();
                }
            });

            TextView carrierName1 = dialog.findViewById(R.id.tvCarrierName1);
            TextView carrierName2 = dialog.findViewById(R.id.tvCarrierName2);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                SubscriptionManager subscriptionManager = (SubscriptionManager) activity.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> subInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                if (subInfoList != null) {
                    // Carrier names are filled in only when at least two active subscriptions
                    // exist; otherwise the layout's own text stays.
                    if (subInfoList.size() > 1) {
                        carrierName1.setText(subInfoList.get(0).getCarrierName().toString());
                        carrierName2.setText(subInfoList.get(1).getCarrierName().toString());
                    }
                }
            }

            dialog.show();
        }
    }

    /**
     * Picks how to dial. On a dual-SIM device with both SIMs ready, a stored default slot (-1
     * means none) dials at once. Otherwise the dialog asks, and the chosen slot is stored when the
     * checkbox was ticked. With one SIM ready, that SIM's slot is used: SIM one not ready but SIM
     * two ready gives slot 1. With neither ready, a notice is shown and nothing is dialed. A
     * single-SIM device goes through dialNumber.
     */
    public static void callWithSimChoice(final Activity activity, final String number) {
        SimSlotChecker slotChecker = SimSlotChecker.from(activity);
        boolean simOneReady = slotChecker.isSimOneReady();
        boolean simTwoReady = slotChecker.isSimTwoReady();
        if (slotChecker.isDualSim()) {
            int simSlot = 0;
            if (simOneReady && simTwoReady) {
                final PreferenceStore store = PreferenceStore.Companion.create(activity);
                int defaultSimSlot = store.getDefaultSimSlot();
                if (defaultSimSlot != -1) {
                    dialWithSlot(activity, number, defaultSimSlot);
                    return;
                } else {
                    showSimSelectDialog(activity, new OnItemCheckedListener() {
                        @Override
                        public void onItemChecked(int item, boolean remember) {
                            dialWithSlot(activity, number, item);
                            if (remember) {
                                store.setDefaultSimSlot(item);
                            }
                        }
                    });
                    return;
                }
            } else {
                if (!simOneReady) {
                    simSlot = 1;
                    if (!simTwoReady) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(R.string.not_registered_network);
                        builder.setNeutralButton(android.R.string.ok, null);
                        builder.create().show();
                        return;
                    }
                }
                dialWithSlot(activity, number, simSlot);
            }
        } else {
            dialNumber(activity, number);
        }
    }

    /**
     * Sends a CALL intent for the encoded number with the slot under two extra keys; any failure
     * to start it is ignored without notice.
     */
    private static void dialWithSlot(Context context, String number, int simSlot) {
        try {
            Intent intent = new Intent("android.intent.action.CALL");
            intent.setData(Uri.parse(String.format("tel:%s", Uri.encode(number))));
            intent.putExtra("simSlot", simSlot);
            intent.putExtra("com.android.phone.extra.slot", simSlot);
            context.startActivity(intent, null);
        } catch (Exception exception) {
        }
    }

    public static void markMissedCallsRead(final Context context) {
        // Runs on a background thread and does nothing without the needed permissions.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (PermissionHelper.hasPermissions(context)) {
                    ContentValues values = new ContentValues();
                    values.put("new", 0);
                    values.put("is_read", 1);
                    // Only missed calls still flagged new are changed, to not new and read. An
                    // IllegalArgumentException from the provider ends the task quietly.
                    String where = "new = 1 AND type = ?";
                    try {
                        context.getContentResolver().update(Calls.CONTENT_URI, values, where, new String[]{Integer.toString(Calls.MISSED_TYPE)});
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                }
            }
        });
    }

    public static void showIncomingCall(Context context, Call call) {
        // On a locked screen the incoming-call activity is also launched directly; the service is
        // started in both cases.
        if (KeyguardHelper.isKeyguardLocked(context))
            startIncomingActivity(context, call);
        String number = getCallNumber(call);
        String contactName = lookupContactName(context.getContentResolver(), number);
        IncomingCallService.startIncomingCall(context, number, contactName);
    }

    private static void startIncomingActivity(Context context, Call call) {
        context.startActivity(new Intent(context, IncomingCallActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setData(call.getDetails().getHandle()));
    }

    /**
     * Does nothing while InCallServiceImpl runs. The number is trimmed and encoded, so "+1 555
     * " becomes "tel:%2B1%20555".
     */
    public static void dialNumber(Context context, String number) {
        if (!AppUtils.isServiceRunning(context, InCallServiceImpl.class)) {
            String uri = "tel:" + Uri.encode(number.trim());
            Intent intent = new Intent("android.intent.action.CALL");
            intent.setData(Uri.parse(uri));
            context.startActivity(intent);
        }
    }

    public static void showOutgoingCall(Context context, String name, String number) {
        // The activity gets the number and name as extras, and OnGoingCallService is started with
        // the same pair.
        context.startActivity(new Intent(context, OutGoingCallActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("number", number).putExtra("name", name));
        OnGoingCallService.startOngoingCall(context, number, name);
    }

    /**
     * Names are joined with ", " and the trailing separator cut, so Ann and Bob give "Ann, Bob". A
     * record is skipped when its name, or its number when it has no name, already appears in the
     * text so far. The fixed id 999 makes each call replace the previous notification.
     */
    public static void showMissedCallNotification(Context context, List<CallRecord> list) {
        NotificationHelper notificationHelper = new NotificationHelper(context);
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("key_show_missed_call", true);
        PendingIntent activity = PendingIntent.getActivity(context, 0, intent, 0);
        StringBuilder sb = new StringBuilder();
        for (CallRecord callRecord : list) {
            String label = TextUtils.isEmpty(callRecord.getName()) ? callRecord.getNumber() : callRecord.getName();
            if (!sb.toString().contains(label)) {
                sb.append(label);
                sb.append(", ");
            }
        }
        // An empty list leaves the builder empty, so the text is empty rather than cut.
        String names = sb.length() > 2 ? sb.substring(0, sb.length() - 2) : sb.toString();
        // The notification is low priority, auto-cancelled and has no actions. Tapping it opens
        // MainActivity in a new task with the key_show_missed_call flag set.
        notificationHelper.showNotification(999, context.getString(R.string.missed_call_msg), names, false, BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_contact), R.drawable.ic_phone_missed_red_24dp, NotificationCompat.PRIORITY_LOW, activity, true, "", null, "", null);
    }

    /**
     * Sets the speakerphone state, then switches the audio mode twice. It ends in MODE_NORMAL when
     * turning the speaker on and in MODE_IN_CALL when turning it off.
     */
    public static void setSpeakerOn(Context context, boolean on) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(on);
        if (on) {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            return;
        }
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setMode(AudioManager.MODE_IN_CALL);
    }

    /**
     * The answer comes back to the activity's onActivityResult under request code 200.
     */
    public static void requestDefaultDialer(AppCompatActivity activity) {
        Intent intent = new Intent("android.telecom.action.CHANGE_DEFAULT_DIALER");
        intent.putExtra("android.telecom.extra.CHANGE_DEFAULT_DIALER_PACKAGE_NAME", activity.getPackageName());
        activity.startActivityForResult(intent, 200);
    }

    public static void startOutgoingCallService(Context context, Call call) {
        // Unlike showIncomingCall, this starts the activity whether or not the screen is locked.
        startOutgoingActivity(context, call);
        String number = getCallNumber(call);
        String contactName = lookupContactName(context.getContentResolver(), number);
        OutGoingCallService.startOutgoingCall(context, number, contactName);
    }

    private static void startOutgoingActivity(Context context, Call call) {
        context.startActivity(new Intent(context, OutGoingCallActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setData(call.getDetails().getHandle()));
    }

    public static void showEndCall(Context context, String number) {
        EndCallActivity.launcher.start(context, number);
    }

    public static void requestWriteSettings(AppCompatActivity activity) {
        // Opens the system write-settings page for this package; the result returns under request
        // code 300.
        activity.startActivityForResult(new Intent("android.settings.action.MANAGE_WRITE_SETTINGS", Uri.parse("package:" + activity.getPackageName())), 300);
    }

    public static boolean isDefaultDialer(Context context) {
        // Before Android M this returns true without checking. From M on, a missing TelecomManager
        // counts as not being the default dialer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        TelecomManager telecomManager = context.getSystemService(TelecomManager.class);
        return telecomManager != null && context.getPackageName().equals(telecomManager.getDefaultDialerPackage());
    }

    public static boolean canWriteSettings(Context context) {
        // Write permission is checked only from Android M on; earlier versions return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(context);
        }
        return true;
    }
}
