/*
 * Hosts the new-contact fragment in its own screen. Companion.start puts the caller's number into
 * the launch intent. onCreate inflates the layout, then copies that extra into a fresh Bundle that
 * becomes the fragment's arguments.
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
import com.solnevel.ios13.fragment.AddContactFragment;

public final class AddContactActivity extends AppCompatActivity {
    public static final Companion Companion = new Companion();


    /**
     * Swaps the fragment in the mainContent container for the given one. Arguments are attached
     * before the transaction so the fragment can read them when it is created.
     */
    private final void replaceFragment(Fragment fragment, Bundle bundle) {
        fragment.setArguments(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.mainContent, fragment, AddContactActivity.class.getSimpleName());
        transaction.commit();
    }


    private final void setupFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("number", getIntent().getStringExtra("number"));
        replaceFragment(new AddContactFragment(), bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact);
        // setupFragment has to run after setContentView, because the transaction targets a
        // container inside that layout.
        setupFragment();

    }

    public static final class Companion {
        private Companion() {
        }

        public final void start(Context context, String number) {
            Intent intent = new Intent(context, AddContactActivity.class);
            intent.putExtra("number", number);
            context.startActivity(intent);
        }
    }
}
