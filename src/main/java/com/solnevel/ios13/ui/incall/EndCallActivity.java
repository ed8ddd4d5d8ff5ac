/*
 * Screen shown after a call ends, displaying the call-log detail for one number. Launcher.start
 * builds the intent with the number extra and a new-task flag, so a service context can start it.
 * onCreate and onNewIntent both pass their intent to showCallDetail, which puts a fresh detail
 * fragment in the mainContent container in place of whatever was there.
 */
package com.solnevel.ios13.ui.incall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solnevel.ios13.R;
import com.solnevel.ios13.fragment.CallLogDetailFragment2;

public final class EndCallActivity extends AppCompatActivity {

    /**
     * The single entry point for starting this screen; the private constructor prevents any other
     * Launcher instance.
     */
    public static final Launcher launcher = new Launcher();

    public static final class Launcher {
        private Launcher() {
        }

        public void start(Context context, String number) {
            Intent intent = new Intent(context, EndCallActivity.class);
            // Required when starting an activity from a context that is not an activity, such as
            // the application or service contexts the callers pass.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("number", number);
            context.startActivity(intent);
        }
    }

    private final void replaceFragment(Fragment fragment, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.mainContent, fragment, tag);
        transaction.commit();
    }

    private final void showCallDetail(Intent intent) {
        Fragment callLogDetailFragment = new CallLogDetailFragment2();
        Bundle bundle = new Bundle();
        bundle.putSerializable("number", intent.getSerializableExtra("number"));
        // A fixed index argument for the detail fragment; the number is copied across under the
        // same key it had in the intent.
        bundle.putInt("key_index", 1);
        callLogDetailFragment.setArguments(bundle);
        replaceFragment(callLogDetailFragment, callLogDetailFragment.getTag());
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_end_call);

        Intent intent = getIntent();
        showCallDetail(intent);


    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When the system delivers a new intent to this existing activity, the detail is rebuilt
        // for that intent's number.
        showCallDetail(intent);
    }
}
