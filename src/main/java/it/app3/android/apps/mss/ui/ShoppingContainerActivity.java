/*
 * Hosts the shopping flow in a two-page swipe pager: page 0 is the smart list or the shop list,
 * depending on the app customization, and page 1 is the basket, which is the page shown first.
 * While the activity is resumed, a Handler runs a review call every 15 minutes on a background
 * thread. A successful review schedules the next one, and a failed one sends the user back to
 * HomeActivity with the activities above it cleared. Cancelling the shopping asks for
 * confirmation, deletes the stored basket images, sends an abort call and returns home whether
 * that call succeeds or fails. Fragments report their resume through onFragmentResumed, so only
 * the page on screen sets up the action bar.
 */
package it.app3.android.apps.mss.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.apps.mss.R;
import it.app3.android.apps.mss.api.shop.AbortCall;
import it.app3.android.apps.mss.api.shop.DataLogicCallListener;
import it.app3.android.apps.mss.api.shop.ReviewCall;
import it.app3.android.apps.mss.fragments.BaseFragment;
import it.app3.android.apps.mss.fragments.BasketFragment;
import it.app3.android.apps.mss.fragments.ShoplistFragment;
import it.app3.android.apps.mss.fragments.SmartlistFragment;
import it.app3.android.apps.mss.helpers.DialogHelper;
import it.app3.android.apps.mss.helpers.ImageStorageHelper;
import it.app3.android.apps.mss.helpers.NetworkCallHelper;
import it.app3.android.apps.mss.models.ShoppedItem;
import it.app3.android.libs.network.AbstractCall;
import it.app3.android.libs.network.CallQueue;
import it.app3.android.libs.security.Security;

import java.util.ArrayList;

public class ShoppingContainerActivity extends FragmentActivity implements FragmentContainerActivity {

    private ViewPager pager;
    private PagerAdapter adapter;
    
    /**
     * The same delay is used for the first check after each resume and for every reschedule after
     * a successful check.
     */
    private static final int DELAY_MSEC = 900000; // 15min
    
    /**
     * Created on the main thread in onCreate, so the posted runnable runs on the main thread. It
     * stays null when the permission check returns early, which is why onPause and onResume test
     * it.
     */
    private Handler threadHandler;
    private Runnable checkConnectionRunnable;

    private Button footerScannerButton;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Returning here skips setContentView, so pager, adapter, handler and button are never
        // set.
        if (Security.permissionDenied(this)) {
            return;
        }
        
        setContentView(R.layout.shopping_container_activity);

        // initialize pager and tabs
        adapter = new PagerAdapter(getSupportFragmentManager());
        // Adding order fixes page positions: this list page becomes position 0 and the basket
        // becomes position 1.
        if (MSSApplication.getCustomization().isSmartlistEnabled()) {
            adapter.add(new SmartlistFragment());
        }else{
            adapter.add(new ShoplistFragment());
        }
        adapter.add(new BasketFragment());

        // bind pager and adapter
        pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(adapter);
        // Position 1 is the basket, so the activity opens on the basket rather than the list.
        pager.setCurrentItem(1);
        pager.setOnPageChangeListener(new PagerListener());
        
        threadHandler = new Handler();
        checkConnectionRunnable = new Runnable() {
            public void run() {
                checkConnection();
            }
        };

        // bind scanner button
        footerScannerButton = (Button)findViewById(R.id.footer_scanner_button);
        // With the smart list enabled, the scanner button is hidden but still gets its listener.
        if (MSSApplication.getCustomization().isSmartlistEnabled()) {
            footerScannerButton.setVisibility(View.GONE);
        }
        footerScannerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onActivityResult does not check request code 1 or the result code; any return
                // resets the button.
                ShoppingContainerActivity.this.startActivityForResult(
                        new Intent(ShoppingContainerActivity.this, ScannerActivity.class), 1);
            }
        });
    }

    @Override
    protected void onPause() {
        if (threadHandler != null) {
            // Only the pending, not yet started check is removed.
            threadHandler.removeCallbacks(checkConnectionRunnable);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (threadHandler != null) {
            // Each resume waits a full 15 minutes before the first check, not the time left from
            // before the pause.
            threadHandler.postDelayed(checkConnectionRunnable, DELAY_MSEC);
        }
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // The back key is swallowed, so the shopping flow cannot be left with it.
        return;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // if I return from ScannerActivity, I reset pressed background color
        footerScannerButton.setBackgroundResource(R.drawable.button_camera);
        
        // Without the smart list, coming back from the scanner moves the pager to the basket page.
        if (!MSSApplication.getCustomization().isSmartlistEnabled())
            pager.setCurrentItem(1);
    }

    private final class PagerListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(final int position) {
            // isAdded guards against calling setupActionBar on an instance that is not attached.
            BaseFragment frg = (BaseFragment)adapter.getItem(position);
            if (frg.isAdded()) {
                frg.setupActionBar();
            }
        }
    }

    public void askForCancelCurrentShopping() {
        DialogHelper.showDialog(this,
                getString(R.string.are_you_sure_to_cancel_current_shopping),
                getString(R.string.yes_cancel), getString(R.string.no_continue), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Only the positive button cancels; the negative button or a dismissal
                            // does nothing.
                            case DialogInterface.BUTTON_POSITIVE:
                                cancelCurrentShopping();
                                break;
                            default:
                        }
                    }
        });
    }

    /*
     * If I abort current shopping I delete the basket images and call the Abort service, after that I
     * clean all the activities above HomeActivity and start HomeActivity as a new one.
     * If there is an error the user is informed and he can press OK to execute the same behavior described before.
     * 
     * call: Abort
     */
    private void cancelCurrentShopping() {
        // The images are deleted before the abort call is sent, so they are gone even when the
        // call fails.
        deleteAllImagesOfBasket();
        
        AbortCall call = new AbortCall();
        call.setListener(new DataLogicCallListener(this) {
            @Override
            public void onFinish(final AbstractCall call) {
                super.onFinish(call);
                Intent intent = new Intent(ShoppingContainerActivity.this, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(HomeActivity.Extra_ShoppingAborted_Boolean, true);
                startActivity(intent);
            }
            @Override
            public void onError(final AbstractCall call) {
                // Pressing OK on the error dialog sets the same aborted extra as success, so
                // HomeActivity sees both outcomes alike.
                DialogHelper.showDialog(ShoppingContainerActivity.this,
                        getString(R.string.internal_error),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                Intent intent = new Intent(ShoppingContainerActivity.this, HomeActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra(HomeActivity.Extra_ShoppingAborted_Boolean, true);
                                startActivity(intent);
                            }
                        });
            }
        });
        NetworkCallHelper.execute(this, call);
    }

    @Override
    public void onFragmentResumed(BaseFragment fragment) {
        // Compared by identity with the page on screen, so a neighbouring page that the pager
        // resumes off screen does not take over the action bar.
        if (fragment == adapter.getItem(pager.getCurrentItem())) {
            fragment.setupActionBar();
        }
    }

    /**
     * Delete all images of the basket
     */
    private void deleteAllImagesOfBasket() {
        // A null list deletes nothing. Each image is keyed by the item's scan code.
        if (MSSApplication.getServerSession().getShoppedItemReadonlyList()!=null) {
            for (ShoppedItem si:MSSApplication.getServerSession().getShoppedItemReadonlyList())
                ImageStorageHelper.deleteBitmap(this.getApplicationContext(), si.getScanCode());
        }
    }

    private void checkConnection() {
        // Each check builds a new call and a new queue, so no state carries over between checks.
        final ReviewCall call = new ReviewCall();
        DataLogicCallListener listener= new DataLogicCallListener(this) {

            @Override
            public void onFinish(final AbstractCall call) {
                super.onFinish(call);
                // The next check is only scheduled here, so after an error the periodic chain
                // stops.
                threadHandler.postDelayed(checkConnectionRunnable, DELAY_MSEC);
            }
            
            @Override
            public void onError(final AbstractCall call) {
                super.onError(call);
                
                // Unlike the cancel path, this intent sets no aborted extra.
                Intent intent = new Intent(ShoppingContainerActivity.this, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

        };
        call.setListener(listener);
        final CallQueue queue = MSSApplication.getNetworkClient().createQueue();
        
        // executeSync blocks until the call ends, so it runs on a new thread rather than the main
        // thread that ran the Handler runnable.
        Thread t = new Thread(new Runnable () {

            @Override
            public void run() {

                queue.addCall(call);
                queue.executeSync();
                
            }});
        t.start();
    }

 // * Private classes *//

    private class PagerAdapter extends FragmentPagerAdapter {
        /**
         * The list index equals the pager position.
         */
        private ArrayList<Fragment> fragmentList;

        public PagerAdapter(final FragmentManager fm) {
            super(fm);
            fragmentList = new ArrayList<Fragment>();
        }

        public void add(final Fragment fragment) {
            // After a recreation the FragmentManager has restored the page under the tag that
            // FragmentPagerAdapter gave it, and shows that one instead of a new instance.
            Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + fragmentList.size());
            // The size before adding is the new page's position. For example, the second add looks
            // for tag "android:switcher:" + pager id + ":1", which holds the restored basket
            // fragment if one exists.
            fragmentList.add(restored != null ? restored : fragment);
        }

        public int getCount() {
            // Always 2 as built in onCreate.
            return fragmentList.size();
        }

        public Fragment getItem(final int position) {
            // Returns the kept instance rather than creating one, which lets the activity compare
            // and call fragments by position.
            return fragmentList.get(position);
        }
    }
}
