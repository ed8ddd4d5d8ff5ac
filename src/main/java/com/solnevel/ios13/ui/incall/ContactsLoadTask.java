/*
 * Reads the most recent call-log entry through CallLogReader in doInBackground, off the main
 * thread, and hands it to the listener in onPostExecute, which AsyncTask runs on the main thread.
 * Only a weak reference to the resolver is kept, so a pending task does not hold it.
 */
package com.solnevel.ios13.ui.incall;

import android.content.ContentResolver;
import android.os.AsyncTask;

import com.solnevel.ios13.f.CallLogReader;
import com.solnevel.ios13.f.CallRecord;
import com.solnevel.ios13.e.OnCallSelectListener;

import java.lang.ref.WeakReference;

public class ContactsLoadTask extends AsyncTask<Void, Void, CallRecord> {
    private OnCallSelectListener callback;
    private WeakReference<ContentResolver> resolverRef;


    public ContactsLoadTask(ContentResolver contentResolver, OnCallSelectListener contactsLoaderListener) {
        this.resolverRef = new WeakReference<>(contentResolver);
        this.callback = contactsLoaderListener;
    }

    @Override // android.os.AsyncTask
    protected CallRecord doInBackground(Void... voids) {
        // If the resolver has already been collected, the reader is built with null.
        return new CallLogReader(this.resolverRef.get()).getLastCall();
    }

    @Override
    protected void onPostExecute(CallRecord callRecord) {
        super.onPostExecute(callRecord);
        callback.onCallSelected(callRecord);
    }
}
