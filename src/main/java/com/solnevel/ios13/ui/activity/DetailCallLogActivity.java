/*
 * Shows the detail screen for one call record. Companion.start serializes the record into the
 * launch extras under key_call_history. On creation the whole extras Bundle is passed unchanged as
 * the detail fragment's arguments, so the fragment reads the same key the starter wrote.
 */
package com.solnevel.ios13.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solnevel.ios13.R;
import com.solnevel.ios13.fragment.CallLogDetailFragment;
import com.solnevel.ios13.f.CallRecord;

public final class DetailCallLogActivity extends AppCompatActivity {
    public static final Companion Companion = new Companion();

    /**
     * Replaces the content of mainContent with the given fragment after setting its arguments.
     * commit schedules the transaction rather than running it at once.
     */
    private final void replaceFragment(Fragment fragment, Bundle bundle) {
        fragment.setArguments(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.mainContent, fragment, AddContactActivity.class.getSimpleName());
        transaction.commit();
    }


    private final void setupFragment() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        Fragment fragment = new CallLogDetailFragment();
        // Launching without any extras aborts creation with a NullPointerException. This screen
        // therefore has to be started through Companion.start or with equivalent extras.
        if (bundle != null) {
            replaceFragment(fragment, bundle);
        } else {
            throw new NullPointerException();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_call_log);
        setupFragment();

    }

    public static final class Companion {
        private Companion() {
        }

        public final void start(Context context, CallRecord callHistory) {
            Intent intent = new Intent(context, DetailCallLogActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("key_call_history", callHistory);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
    }
}
