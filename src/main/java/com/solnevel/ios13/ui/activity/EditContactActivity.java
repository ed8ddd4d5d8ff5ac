/*
 * Opens the contact editor for one contact. Companion.start serializes the contact under
 * key_contact and the caller's index under key_index. onCreate hands that extras Bundle unchanged
 * to the edit fragment, so both keys reach it without copying. The launch uses startActivity, so
 * no result is delivered back to the caller.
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
import com.solnevel.ios13.fragment.EditContactFragment;
import com.solnevel.ios13.f.ContactEntry;

public final class EditContactActivity extends AppCompatActivity {
    public static final Companion Companion = new Companion();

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
        Fragment fragment = new EditContactFragment();
        // Without extras the activity throws NullPointerException while being created, so callers
        // need to go through start or supply the same keys.
        if (bundle != null) {
            replaceFragment(fragment, bundle);
        } else {
            throw new NullPointerException();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_contact);
        setupFragment();

    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The index is passed through exactly as given, with no range check here.
         */
        public final void start(Context context, ContactEntry contact, int index) {
            Intent intent = new Intent(context, EditContactActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("key_contact", contact);
            bundle.putInt("key_index", index);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
    }
}
