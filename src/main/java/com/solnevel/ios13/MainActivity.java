/*
 * Hosts the dialer's five tabs (favorites, contacts, recents, keypad, settings) in one frame,
 * driven by radio buttons and a tab index kept in PreferenceStore. The index values are 0
 * favorites, 1 contacts, 2 recents, 3 keypad and 4 settings. onCreate binds the buttons, picks the
 * first fragment from the launch intent or the stored index, then checks the matching button.
 * Because the listener is already attached, that check runs onCheckedChanged, which stores the
 * index and shows the fragment again. Activity results either start and finish an image crop or
 * rebuild the first fragment, and the back key goes through a rating dialog.
 */
package com.solnevel.ios13;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ads.manager.AdsManager;
import com.solnevel.ios13.base.ThemeArray;
import com.solnevel.ios13.d.RateDialog;
import com.solnevel.ios13.f.CallRecord;
import com.solnevel.ios13.fragment.ContactListFragment;
import com.solnevel.ios13.fragment.FavoritesFragment;
import com.solnevel.ios13.fragment.KeypadFragment;
import com.solnevel.ios13.fragment.RecentsFragment;
import com.solnevel.ios13.fragment.SettingFragment;
import com.solnevel.ios13.util.CallHelper;
import com.solnevel.ios13.util.KeyboardHelper;
import com.solnevel.ios13.util.PreferenceStore;
import com.solnevel.ios13.ui.activity.DetailCallLogActivity;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.Calendar;

public final class MainActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Points to the fragment last shown or added; the per-tab fields keep their instances, except
     * that each contacts selection builds a new ContactListFragment.
     */
    private Fragment mFragment;
    private FavoritesFragment mFavoritesFragment;
    private RecentsFragment mRecentsFragment;
    private ContactListFragment mContactsFragment;
    /**
     * Rebuilt on each setupInitialFragment call, so it carries the number from the latest dial
     * intent or an empty one.
     */
    private KeypadFragment mKeyPadFragment;
    private SettingFragment mSettingFragment;
    /**
     * Looked up from the layout and may be null; no button is dereferenced without a null check.
     */
    private RadioButton rbFavorites;
    private RadioButton rbRecents;
    private RadioButton rbContacts;
    private RadioButton rbKeypad;
    private RadioButton rbSetting;

    /**
     * Only the crop request reaches this. On success it shows a new SettingFragment. On
     * Crop.RESULT_ERROR it shows the message from Crop.getError(data). Any other result code does nothing.
     */
    private void handleActivityResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Toast.makeText(this, getString(R.string.change_theme_success), Toast.LENGTH_SHORT).show();
            mFragment = new SettingFragment();
            replaceFragmentWithAnim(mFragment, R.anim.anim_left_to_center, R.anim.anim_center_to_right, null);
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, Crop.getError(data).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletes the file from the previous crop, whose path PreferenceStore holds, then names a new
     * target in the app's external files directory after the current time in milliseconds, so each
     * crop writes a fresh file. The new path is stored before the crop starts, so the next call
     * can find and delete it. The crop is fixed to a square.
     */
    private void startCrop(Uri uri) {
        PreferenceStore preferenceStore = PreferenceStore.Companion.create(this);
        File oldCropFile = new File(preferenceStore.getPath());
        if (oldCropFile.exists()) {
            oldCropFile.delete();
        }
        File file = getExternalFilesDir(null);
        Calendar calendar = Calendar.getInstance();
        String fileName = "cropFiles" + calendar.getTimeInMillis();
        File cropFile = new File(file, fileName);
        String path = cropFile.getPath();
        preferenceStore.setPath(path);
        Crop crop = Crop.of(uri, Uri.fromFile(cropFile));
        crop.asSquare();
        crop.start(this);
    }

    /**
     * This replaces whatever is in frameLayout with the given fragment. The tag lets the
     * fragment be found later.
     */
    private void showFragment(Fragment fragment, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.frameLayout, fragment, tag);
        transaction.commit();
    }

    /**
     * Chooses the first tab from the current intent. A browsable VIEW intent or any DIAL intent
     * opens the keypad with the number it carries, and the missed-call extra opens recents;
     * otherwise the stored index decides. The first two branches also write the index, so
     * selectCurrentRadio checks the matching button. A stored index of 4, or any unlisted value,
     * shows recents here.
     */
    private void setupInitialFragment() {
        String phoneNumber;
        String fragmentTag;
        mFavoritesFragment = new FavoritesFragment();
        mRecentsFragment = new RecentsFragment();
        mContactsFragment = new ContactListFragment();
        mSettingFragment = new SettingFragment();
        // Because && binds tighter than ||, ACTION_DIAL alone is enough, while ACTION_VIEW also
        // needs the browsable category.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction()) &&
                getIntent().hasCategory(Intent.CATEGORY_BROWSABLE) ||
                Intent.ACTION_DIAL.equals(getIntent().getAction())) {
            phoneNumber = PhoneNumberUtils.getNumberFromIntent(getIntent(), this);
            // An intent that yields no number opens an empty keypad.
            phoneNumber = phoneNumber != null ? phoneNumber : "";
            // Spaces are stripped, so "555 0100" reaches the keypad as "5550100".
            mKeyPadFragment = KeypadFragment.newInstance(phoneNumber.replace(" ", ""));
            mFragment = mKeyPadFragment;
            fragmentTag = "tag_keypad";
            PreferenceStore.Companion.create(this).setIndexTask(3);
        } else if (getIntent().hasExtra("key_show_missed_call")) {
            phoneNumber = "";
            // The keypad fragment is still created here so the keypad tab has an instance when it
            // is picked later.
            mKeyPadFragment = KeypadFragment.newInstance(phoneNumber);
            mFragment = mRecentsFragment;
            fragmentTag = "tag_recents";
            PreferenceStore.Companion.create(this).setIndexTask(2);
        } else {
            phoneNumber = "";
            mKeyPadFragment = KeypadFragment.newInstance(phoneNumber);
            switch (PreferenceStore.Companion.create(this).getIndexTask(2)) {
                case 0:
                    mFragment = mFavoritesFragment;
                    fragmentTag = "tag_favorites";
                    break;
                case 1:
                    mFragment = mContactsFragment;
                    fragmentTag = "tag_contact";
                    break;
                case 2:
                    mFragment = mRecentsFragment;
                    fragmentTag = "tag_recents";
                    break;
                case 3:
                    mFragment = mKeyPadFragment;
                    fragmentTag = "tag_keypad";
                    break;
                default:
                    mFragment = mRecentsFragment;
                    fragmentTag = "tag_recents";
                    break;
            }
        }
        showFragment(mFragment, fragmentTag);
    }

    private void bindRadioButtons() {
        rbFavorites = findViewById(R.id.rbFavorites);
        rbRecents = findViewById(R.id.rbRecents);
        rbContacts = findViewById(R.id.rbContacts);
        rbKeypad = findViewById(R.id.rbKeypad);
        rbSetting = findViewById(R.id.rbSetting);
        if (rbFavorites != null) {
            rbFavorites.setOnCheckedChangeListener(this);
        }
        if (rbRecents != null) {
            rbRecents.setOnCheckedChangeListener(this);
        }
        if (rbContacts != null) {
            rbContacts.setOnCheckedChangeListener(this);
        }
        if (rbKeypad != null) {
            rbKeypad.setOnCheckedChangeListener(this);
        }
        if (rbSetting != null) {
            rbSetting.setOnCheckedChangeListener(this);
        }
    }

    /**
     * Runs on every back press in place of the default behavior. When showIfNeeded returns false,
     * super.onBackPressed performs the normal back action. When the dialog shows, its not-now
     * button finishes the activity.
     */
    private void showRateDialog() {
        String nameApp = getPackageName();
        RateDialog rateDialog = new RateDialog(this, nameApp);
        rateDialog.initialize();
        rateDialog.setThreshold(4);
        rateDialog.setInstallDays(0);
        rateDialog.setLaunchTimes(1);
        rateDialog.setCallbacks(null, null);
        String text = getString(R.string.star_not_now_button_text);
        rateDialog.setNegativeButton(text, (dialog, which) -> MainActivity.this.finish());

        text = getString(R.string.star_rate_button_text);
        rateDialog.setPositiveButtonText(text);
        text = getString(R.string.default_message);
        rateDialog.setMessage(text);
        if (!rateDialog.showIfNeeded()) {
            super.onBackPressed();
        }
    }

    /**
     * Checks the button for the stored index, and since listeners are attached, the check also
     * fires onCheckedChanged and shows that tab. Index 4 and any unlisted value select the
     * settings button. Checking a button that is already checked changes nothing and fires no
     * callback.
     */
    private void selectCurrentRadio() {
        RadioButton radioButton;
        switch (PreferenceStore.Companion.create(this).getIndexTask(2)) {
            case 0:
                radioButton = rbFavorites;
                if (radioButton != null) {
                    radioButton.setChecked(true);
                    return;
                }
                return;
            case 1:
                radioButton = rbContacts;
                if (radioButton != null) {
                    radioButton.setChecked(true);
                    return;
                }
                return;
            case 2:
                radioButton = rbRecents;
                if (radioButton != null) {
                    radioButton.setChecked(true);
                    return;
                }
                return;
            case 3:
                radioButton = rbKeypad;
                if (radioButton != null) {
                    radioButton.setChecked(true);
                    return;
                }
                return;
            default:
                radioButton = rbSetting;
                if (radioButton != null) {
                    radioButton.setChecked(true);
                    return;
                }
                return;
        }
    }

    private void initAds() {
        AdsManager adManager = AdsManager.getInstance();
        adManager.attach(this);
        adManager.setTestMode(false);
        adManager.setAdIds(getResources().getString(R.string.admob_id),
                getResources().getString(R.string.banner_id),
                getResources().getString(R.string.interstitial_id),
                getResources().getString(R.string.reward_video_id),
                getResources().getString(R.string.native_id));
        adManager.attach(this);
        adManager.loadAds();
        // EmptyAdCallback lets the remote-config fetch finish with no follow-up action.
        adManager.fetchRemoteConfig(R.xml.remote_config_defaults, EmptyAdCallback.INSTANCE);
    }

    /**
     * Adds the fragment to frameLayout over the current content with the given enter and exit
     * animations and no back-stack entry. The bundle, which may be null, becomes the fragment's
     * arguments before the commit.
     */
    public final void replaceFragmentWithAnim(Fragment fragment, int startAnim, int endAnim, Bundle bundle) {
        fragment.setArguments(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(startAnim, endAnim);
        fragmentTransaction.add(R.id.frameLayout, fragment);
        fragmentTransaction.commit();
    }

    public final void openCallLogDetail(CallRecord callRecord) {
        DetailCallLogActivity.Companion.start(this, callRecord);
    }

    /**
     * A successful result is dispatched by request code. A finished crop shows settings, a picked
     * image gets cropped, and codes 100 and 200 rebuild the first fragment from the current
     * intent. Of the failed results, only the crop request is handled, so that crop errors can be
     * shown; other failures and unknown codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Crop.REQUEST_CROP:
                    handleActivityResult(resultCode, data);
                    return;
                case Crop.REQUEST_PICK:
                    startCrop(data != null ? data.getData() : null);
                    return;
                case 100:
                case 200:
                    setupInitialFragment();
                    return;
                default:
                    return;
            }
        } else if (requestCode == Crop.REQUEST_CROP) {
            handleActivityResult(resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        showRateDialog();
    }

    /**
     * Unchecks also arrive here and are ignored. Each branch records the tab index before showing
     * the fragment, so later calls to getIndexTask read the last choice back. A button that
     * matches none of the fields leaves mFragment as it was and shows it again under an empty tag.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            String fragmentTag = "";
            PreferenceStore preferenceStore = PreferenceStore.Companion.create(this);
            if (compoundButton == rbFavorites) {
                mFragment = mFavoritesFragment;
                fragmentTag = "tag_favorites";
                preferenceStore.setIndexTask(0);
            } else if (compoundButton == rbRecents) {
                mFragment = mRecentsFragment;
                fragmentTag = "tag_recents";
                preferenceStore.setIndexTask(2);
            } else if (compoundButton == rbContacts) {
                preferenceStore.setIndexTask(1);
                // Unlike the other tabs, which reuse their instances, contacts gets a new fragment
                // on every selection.
                mContactsFragment = new ContactListFragment();
                mFragment = mContactsFragment;
                fragmentTag = "tag_contact";
            } else if (compoundButton == rbKeypad) {
                preferenceStore.setIndexTask(3);
                mFragment = mKeyPadFragment;
                fragmentTag = "tag_keypad";
            } else if (compoundButton == rbSetting) {
                preferenceStore.setIndexTask(4);
                mFragment = mSettingFragment;
                fragmentTag = "tag_settings";
            }
            showFragment(mFragment, fragmentTag);
            // Hides any soft keyboard left open by the previous tab.
            KeyboardHelper.hideKeyboard(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so that the inflated layout uses it.
        setTheme(ThemeArray.THEMES[0]);
        setContentView(R.layout.activity_main);
        // Buttons must be bound before selectCurrentRadio, and setupInitialFragment must create
        // the fragments before that check triggers onCheckedChanged.
        bindRadioButtons();
        setupInitialFragment();
        selectCurrentRadio();
        initAds();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, which setupInitialFragment and onResume
        // read; without it they would still see the launch intent.
        setIntent(intent);
        setupInitialFragment();
        selectCurrentRadio();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats on every resume while the current intent carries the missed-call extra.
        if (getIntent().hasExtra("key_show_missed_call")) {
            CallHelper.markMissedCallsRead(this);
        }
    }
}
