/*
 * Walks the user through four slides that each ask for one requirement: default dialer, writing
 * settings, reading the call log and writing contacts. It opens MainActivity once all four hold. A
 * slide's btnGrant reports its position to onPositionChanged, which either requests what is
 * missing or advances the pager. Results come back through onActivityResult and
 * onRequestPermissionsResult, and each success advances to the next slide. The page-change
 * listener keeps the dots and the button label in step with the pager.
 */
package com.solnevel.ios13;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.solnevel.ios13.base.BaseActivity;
import com.solnevel.ios13.e.OnPositionListener;
import com.solnevel.ios13.util.CallHelper;

public class WelcomeActivity extends BaseActivity implements OnPositionListener {
    private LinearLayout dotsLayout;
    /**
     * Slide layout ids in order; slide positions and dot colors are indexed by this order.
     */
    private int[] pageLayouts;
    private ViewPager viewPager;
    private Button nextButton;

    private void goToNextPage() {
        this.viewPager.setCurrentItem(this.viewPager.getCurrentItem() + 1);
    }

    /**
     * Rebuilds every dot on each call. All dots take the inactive color at index position, and the
     * selected dot takes the active color at that same index, so both color arrays need at least
     * as many entries as there are slides. For position 2, all four dots get inactiveColors[2] and
     * the third dot gets activeColors[2].
     */
    private void updateDots(int position) {
        TextView[] dots = new TextView[this.pageLayouts.length];
        int[] activeColors = getResources().getIntArray(R.array.array_dot_active);
        int[] inactiveColors = getResources().getIntArray(R.array.array_dot_inactive);
        this.dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35.0f);
            dots[i].setTextColor(inactiveColors[position]);
            this.dotsLayout.addView(dots[i]);
        }
        // Guards dots[position] when there are no slides.
        if (dots.length > 0) {
            dots[position].setTextColor(activeColors[position]);
        }
    }

    /**
     * With offset 1 on the last slide this returns 4, one past the end.
     */
    private int getNextPageIndex(int offset) {
        return this.viewPager.getCurrentItem() + offset;
    }

    private void setStatusBarTransparent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // A transparent status bar lets the slide show through it.
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    private void checkPermissions() {
        if (hasRequiredPermissions()) {
            openMainActivity();
        } else {
            Toast.makeText(this, getString(R.string.all_permissions_need_to_be_granted), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The dialer and write-settings checks run first and short-circuit the permission checks.
     */
    private boolean hasRequiredPermissions() {
        return CallHelper.isDefaultDialer(this) &&
             CallHelper.canWriteSettings(this) &&
             hasPermission("android.permission.READ_CALL_LOG") &&
             hasPermission("android.permission.WRITE_CONTACTS");
    }

    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * A request is made only when the app is not yet the default dialer; its result arrives in
     * onActivityResult.
     */
    private void checkDefaultDialerOrProceed() {
        if (CallHelper.isDefaultDialer(this)) {
            goToNextPage();
        } else {
            CallHelper.requestDefaultDialer(this);
        }
    }

    /**
     * Each position maps to one requirement: 0 default dialer, 1 write settings, 2 read call log,
     * 3 write contacts. A requirement that is already met advances the pager, and a missing one is
     * requested. On the last slide, granted contact access still needs every other requirement
     * before MainActivity opens.
     */
    @Override
    public void onPositionChanged(int position) {
        if (position != 0) {

            if (position != 1) {

                if (position != 2) {
                    if (position == 3) {
                        if (hasPermission("android.permission.WRITE_CONTACTS")) {
                            if (hasRequiredPermissions()) {
                                openMainActivity();
                            } else {
                                Toast.makeText(this, getString(R.string.all_permissions_need_to_be_granted), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            requestPermissions(new String[]{"android.permission.WRITE_CONTACTS"}, 500);
                        }
                    }
                } else if (!hasPermission("android.permission.READ_CALL_LOG")) {
                    requestPermissions(new String[]{"android.permission.READ_CALL_LOG"}, 400);
                } else {
                    goToNextPage();
                }

            } else if (!CallHelper.canWriteSettings(this)) {
                CallHelper.requestWriteSettings(this);
            } else {
                goToNextPage();
            }

        } else {
            checkDefaultDialerOrProceed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 300 is judged by the live write-settings check rather than by resultCode.
        if ((requestCode == 200 && resultCode == Activity.RESULT_OK) || (requestCode == 300 && CallHelper.canWriteSettings(this))) {
            goToNextPage();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is built; when it calls finish, the rest of onCreate still
        // executes.
        checkPermissions();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lays content out behind the status bar, which setStatusBarTransparent then makes
            // transparent.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        setContentView(R.layout.activity_welcome);
        viewPager = findViewById(R.id.view_pager);
        dotsLayout = findViewById(R.id.layoutDots);
        nextButton = findViewById(R.id.btn_next);
        pageLayouts = new int[]{R.layout.welcome_slide1, R.layout.welcome_slide2, R.layout.welcome_slide3, R.layout.welcome_slide4};
        // Draws the dots for the first slide before any page-change event arrives.
        updateDots(0);
        setStatusBarTransparent();
        viewPager.setAdapter(new SlidePagerAdapter(this));
        viewPager.addOnPageChangeListener(pageChangeListener);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int current = WelcomeActivity.this.getNextPageIndex(1);
                // On the last slide the next index equals the slide count, so the button checks
                // requirements instead of paging.
                if (current < pageLayouts.length) {
                    viewPager.setCurrentItem(current);
                } else {
                    checkPermissions();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each permission code advances only when the grant results checked for it are all
        // granted. A denial or an empty result leaves the page unchanged.
        if ((requestCode == 400 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) || (requestCode == 500 && grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
            goToNextPage();
        }
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int position) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            WelcomeActivity.this.updateDots(position);
            // On the last slide the button reads start, and on every other slide it reads next.
            if (position == WelcomeActivity.this.pageLayouts.length - 1) {
                WelcomeActivity.this.nextButton.setText(WelcomeActivity.this.getString(R.string.start));
            } else {
                WelcomeActivity.this.nextButton.setText(WelcomeActivity.this.getString(R.string.next));
            }
        }
    };

    /**
     * Inflates each slide from pageLayouts and wires its btnGrant to the listener with that
     * slide's position, so every slide layout must contain btnGrant.
     */
    public class SlidePagerAdapter extends PagerAdapter {
        private OnPositionListener listener;

        public SlidePagerAdapter(OnPositionListener listener) {
            this.listener = listener;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(pageLayouts[position], container, false);
            view.findViewById(R.id.btnGrant).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SlidePagerAdapter.this.listener.onPositionChanged(position);
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return pageLayouts.length;
        }

        /**
         * instantiateItem returns the view itself as the page key, so identity comparison is
         * enough here and destroyItem can remove it directly.
         */
        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
