/*
 * Shows usage tips as swipeable pages in a ViewPager, with a row of dots and a "tips n / total"
 * title above them. onCreate reads the license state once, and onCreateView uses it to build the
 * tip list: licensed users get a longer backup text and extra tips. The inner TipsPager adapter
 * reads the outer mTipsList and mNumberOfTips directly, so both must be filled before the adapter
 * is attached. After that, onPageSelected keeps the dots, mCurrentTipPosition and the title in
 * step with the page shown.
 */
package com.evtero.notas;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evtero.notas.kan.License;
import com.evtero.notas.model.Tip;

import java.util.ArrayList;

public class TipsFragment extends Fragment implements ViewPager.OnPageChangeListener {

    /**
     * Only gates the verbose log in TipsPager.instantiateItem.
     */
    private boolean debug = false;
    private final String LOG_TAG = "TipsFragment";

    private Context mContext;
    private ViewPager mViewPager;
    private LinearLayout pager_indicator;
    private TextView mTipsTitleView;
    private ArrayList<Tip> mTipsList;
    private int mNumberOfTips;
    /**
     * Zero-based index of the page shown; updateTitle adds 1 for display.
     */
    private int mCurrentTipPosition;

    /**
     * One dot per tip, built only when there are at least two tips; otherwise it stays null, which
     * is why every use is guarded by mNumberOfTips > 1.
     */
    private ImageView[] dots;

    private License mLicense;
    private boolean mPlus;

    public TipsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        mLicense = License.getInstance(mContext);
        // Read once per fragment instance; a change in license state only alters the tip list when
        // the fragment is created again.
        mPlus = mLicense.gotLicense();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.fragment_tips, container, false);

        // Rebuilt on each onCreateView, and the order of the adds is the page order: licensed
        // gives 2 + 5 + 2 = 9 tips, unlicensed gives 1 + 5 = 6.
        mTipsList = new ArrayList<>();

        if(mPlus) {
            // The licensed backup tip appends the extra text after a blank line.
            mTipsList.add(new Tip(getString(R.string.tip_backup_title), getString(R.string.backup_reminder_mens).concat("\n\n" + getString(R.string.backup_reminder_mens_plus)), R.drawable.ic_backup));
            mTipsList.add(new Tip(getString(R.string.tip_reorder_title), getString(R.string.tip_reorder_notes), R.drawable.ic_drag_handle)); // Plus
        }
        else {
            mTipsList.add(new Tip(getString(R.string.tip_backup_title), getString(R.string.backup_reminder_mens), R.drawable.ic_backup));
        }

        mTipsList.add(new Tip(getString(R.string.tip_multiselect_title), getString(R.string.tip_multiselect), R.drawable.ic_tip_multiselect));
        mTipsList.add(new Tip(getString(R.string.tip_swipe_title), getString(R.string.tip_swipe), R.drawable.ic_tip_swipe));
        mTipsList.add(new Tip(getString(R.string.tip_edit_title), getString(R.string.tip_double_click), R.drawable.ic_tip_double_click));
        mTipsList.add(new Tip(getString(R.string.tip_copiar_title), getString(R.string.tip_edit_copy_paste),R.drawable.ic_tip_hold));
        mTipsList.add(new Tip(getString(R.string.tip_date_title), getString(R.string.tip_date), R.drawable.ic_tip_date));
        if(mPlus) {
            mTipsList.add(new Tip(getString(R.string.tip_biometric_title), getString(R.string.tip_biometric), R.drawable.ic_fingerprint_black)); // Plus
            mTipsList.add(new Tip(getString(R.string.tip_password_title), getString(R.string.tip_master_password), R.drawable.ic_dialog_password)); // Plus
        }

        // Cached count used by getCount, the dots and the title; if the list changes later, this
        // value must be updated and the adapter notified.
        mNumberOfTips = mTipsList.size();

        // We start in the first page
        mCurrentTipPosition = 0;

        // Get a reference to TextView and set its value
        // So user knows which tip is currently displaying
        mTipsTitleView = (TextView) myView.findViewById(R.id.tips_count_title);

        // Create the ViewPager adapter
        TipsPager tipsPagerAdapter = new TipsPager(mContext);

        // Set up our new viewpager adapter
        mViewPager = (ViewPager) myView.findViewById(R.id.tips_pager);
        mViewPager.setAdapter(tipsPagerAdapter);
        pager_indicator = (LinearLayout) myView.findViewById(R.id.viewPagerCountDots);

        // Display the first tip
        mViewPager.setCurrentItem(mCurrentTipPosition);

        // Set the viewpager change page listener
        mViewPager.addOnPageChangeListener(this);

        // Set the page dots
        setUiPageViewDots();

        updateTitle();

        return myView;
    }

    /**
     * Appends one dot per tip to pager_indicator with 10 px side margins, then highlights the
     * current one; the views are added, not replaced, so running it twice on the same indicator
     * would double the dots.
     */
    private void setUiPageViewDots() {
        if (mNumberOfTips > 1) {
            dots = new ImageView[mNumberOfTips];

            for (int i = 0; i < mNumberOfTips; i++) {
                dots[i] = new ImageView(mContext);
                dots[i].setImageResource(R.drawable.nonselected_dot);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                params.setMargins(10, 0, 10, 0);

                pager_indicator.addView(dots[i], params);
            }

            // mCurrentTipPosition is still 0 here, so the first dot starts selected.
            dots[mCurrentTipPosition].setImageResource(R.drawable.selected_dot);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        // Guard needed because dots is null when there is one tip or none.
        if (mNumberOfTips > 1) {
            for (int i = 0; i < mNumberOfTips; i++) {
                dots[i].setImageResource(R.drawable.nonselected_dot);
            }
            dots[position].setImageResource(R.drawable.selected_dot);

            // With a single tip this stays 0, which is the only valid page anyway.
            mCurrentTipPosition = position;
        }

        updateTitle();
    }

    private void updateTitle() {
        // User visible position is starting from 1. Adding 1 to the position
        int currentMensajePos = mCurrentTipPosition + 1;

        // For example, position 2 of 9 tips shows "... 3 / 9".
        mTipsTitleView.setText(getString(R.string.info_tips) + " " + currentMensajePos + " / " + mNumberOfTips);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Non-static so it can read the fragment's tip list, count and debug flag.
     */
    public class TipsPager extends PagerAdapter {
        Context mContext;
        LayoutInflater mLayoutInflater;
        private boolean mSizeBig;

        public TipsPager(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mNumberOfTips;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // The key returned by instantiateItem is the inflated tip_card root, so this cast
            // assumes that root is a LinearLayout.
            return view == ((LinearLayout) o);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated with attachToRoot false and added by hand below, so the returned object is
            // the card view itself.
            View itemView = mLayoutInflater.inflate(R.layout.tip_card, container, false);

            // Logs once, when the last page is instantiated.
            if (debug && getCount() == (position + 1)) {
                Log.v(LOG_TAG, "All items loaded in ViewPager");
            }

            Tip item = mTipsList.get(position);

            ImageView tipIconImageView = (ImageView) itemView.findViewById(R.id.tip_icon);
            tipIconImageView.setImageResource(item.getIcon());

            TextView tipTitleTextView = (TextView) itemView.findViewById(R.id.tip_title);
            tipTitleTextView.setText(item.getTitle());

            TextView textView = (TextView) itemView.findViewById(R.id.tip_text);
            textView.setText(item.getText());

            container.addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same card view that instantiateItem added and returned.
            container.removeView((LinearLayout) object);
        }
    }
}
