/*
 * Shows one contact's detail screen and reports back to its caller. Companion.start packs the
 * contact under key_contact and a key_index of 2, then launches with startActivityForResult, so
 * the calling activity's onActivityResult receives the given request code. onCreate forwards the
 * entire extras Bundle to the detail fragment as its arguments.
 */
package com.solnevel.ios13.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solnevel.ios13.R;
import com.solnevel.ios13.fragment.ContactDetailFragment;
import com.solnevel.ios13.f.ContactEntry;

public final class DetailContactActivity extends AppCompatActivity {
    public static final Companion Companion = new Companion();


    /**
     * Puts the fragment into mainContent with its arguments already set, so they are present when
     * the fragment is created.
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
        Fragment fragment = new ContactDetailFragment();
        // Extras are required: a launch with none throws NullPointerException during onCreate.
        if (bundle != null) {
            replaceFragment(fragment, bundle);
        } else {
            throw new NullPointerException();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_contact);
        setupFragment();

    }

    public static final class Companion {
        private Companion() {
        }

        public final void start(Activity activity, ContactEntry contact, int requestCode) {
            Intent intent = new Intent(activity, DetailContactActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("key_contact", contact);
            // The index is always 2 here; only the request code comes from the caller.
            bundle.putInt("key_index", 2);
            intent.putExtras(bundle);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
