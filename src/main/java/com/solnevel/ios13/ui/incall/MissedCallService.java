/*
 * Background worker that takes the call-log entries CallLogReader reports as new missed calls and
 * passes them to CallHelper to post a missed-call notification. IntentService runs onHandleIntent
 * on a worker thread and stops itself once its queue is empty, so callers only need start.
 */
package com.solnevel.ios13.ui.incall;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.solnevel.ios13.f.CallLogReader;
import com.solnevel.ios13.f.CallRecord;
import com.solnevel.ios13.util.CallHelper;

import java.util.ArrayList;

public class MissedCallService extends IntentService {
    public MissedCallService() {
        super("MissedCallService");
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        notifyMissedCalls();
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, MissedCallService.class);
        context.startService(intent);
    }

    private void notifyMissedCalls() {
        // Runs on the IntentService worker thread, so the content-resolver query stays off the
        // main thread.
        ArrayList<CallRecord> newMissedCalls = new CallLogReader(getContentResolver()).getNewMissedCalls();
        CallHelper.showMissedCallNotification(getApplicationContext(), newMissedCalls);
    }
}
