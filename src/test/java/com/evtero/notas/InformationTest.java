/*
 * Robolectric tests of the information screen opened from MainActivity's menu. Each test starts
 * MainActivity, clicks the menu item and builds InformationActivity from the intent that click
 * started. From that screen, cards open the what's-new dialog, the tips pager, the rating page and
 * the more-apps page. The tips helpers read state through the pager itself: shown() reads the
 * count title and checks the dot row, swipeLeft() drags like a finger, and tipTitle() finds the
 * page aligned with the current scroll.
 */
package com.evtero.notas;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;

import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Information (from MainActivity's menu): what's new, tips, rate and more apps. */
public class InformationTest extends NotesUiBase {

    /**
     * Takes the intent the menu item started, checks that it targets InformationActivity and
     * builds that activity with it.
     */
    private InformationActivity openInformation() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_information);
        Intent intent = nextStarted(main);
        assertEquals(InformationActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(InformationActivity.class, intent).setup().get();
    }

    /**
     * Checks the version label both on the screen and in the dialog's title, then returns the
     * dialog's message for the caller to compare.
     */
    private String whatsNew() {
        InformationActivity info = openInformation();
        assertEquals("Version 4.0", ((TextView) info.findViewById(R.id.info_version_txt)).getText().toString());
        info.findViewById(R.id.card_whats_new).performClick();
        Dialog dialog = dialog();
        assertEquals("Version 4.0", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        return message(dialog);
    }

    @Test
    public void whatsNewShowsTheVersionAndTheFreeText() {
        assertEquals(app.getString(R.string.info_whats_new_text_free), whatsNew());
    }

    @Test
    public void whatsNewWithPlusAddsThePlusText() {
        setPlus();
        // With Plus, the plus text follows the free text directly, with nothing between them.
        assertEquals(app.getString(R.string.info_whats_new_text_free)
                + app.getString(R.string.info_whats_new_text_plus), whatsNew());
    }

    /** Opens the tips from the information screen. */
    private TipsActivity openTips() {
        InformationActivity info = openInformation();
        info.findViewById(R.id.card_tips).performClick();
        Intent intent = nextStarted(info);
        assertEquals(TipsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TipsActivity.class, intent).setup().get();
    }

    /** The "n / total" title, and checks that only dot n is the selected one. */
    private static String shown(TipsActivity tips) {
        // Idles first so page-change callbacks have updated the dots and the title before they are
        // read.
        idle();
        LinearLayout dots = tips.findViewById(R.id.viewPagerCountDots);
        int current = ((ViewPager) tips.findViewById(R.id.tips_pager)).getCurrentItem();
        // Every dot is checked, so a second selected dot or a stale one fails the test, not just a
        // wrong title.
        for (int i = 0; i < dots.getChildCount(); i++) {
            int drawable = shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
            assertEquals("dot " + i, i == current ? R.drawable.selected_dot : R.drawable.nonselected_dot, drawable);
        }
        return ((TextView) tips.findViewById(R.id.tips_count_title)).getText().toString();
    }

    /** A user's swipe to the next tip. */
    private static void swipeLeft(TipsActivity tips) {
        ViewPager pager = tips.findViewById(R.id.tips_pager);
        pager.beginFakeDrag();
        // Ten steps of a tenth of the width each add up to one full page width; negative values
        // drag towards the next page.
        for (int i = 0; i < 10; i++) {
            pager.fakeDragBy(-pager.getWidth() / 10f);
        }
        pager.endFakeDrag();
        // The pager settles on the page over the next frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Called twice so the scroller's last steps are applied and the scroll offset lands on the
        // page boundary.
        pager.computeScroll();
        pager.computeScroll();
        idle();
    }

    private static String tipTitle(TipsActivity tips) {
        ViewPager pager = tips.findViewById(R.id.tips_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The visible page is the child whose left edge equals the pager's scroll offset; null
            // is returned if no child lines up, as while still scrolling.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return ((TextView) pager.getChildAt(i).findViewById(R.id.tip_title)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void tipsPagerFreeShowsSixTips() {
        TipsActivity tips = openTips();
        assertEquals("Tip 1 / 6", shown(tips));
        assertEquals(6, ((LinearLayout) tips.findViewById(R.id.viewPagerCountDots)).getChildCount());
        // The free tips start with the backup tip, followed by multiselect.
        assertEquals(app.getString(R.string.tip_backup_title), tipTitle(tips));
        swipeLeft(tips);
        assertEquals("Tip 2 / 6", shown(tips));
        assertEquals(app.getString(R.string.tip_multiselect_title), tipTitle(tips));
        // Up from the tips goes to the information screen.
        assertEquals(InformationActivity.class.getName(), tips.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void tipsPagerWithPlusShowsNineTips() {
        setPlus();
        TipsActivity tips = openTips();
        assertEquals("Tip 1 / 9", shown(tips));
        // Eight swipes take tip 1 to tip 9, checking the title and dots after each; the last tip
        // is the password one.
        for (int i = 2; i <= 9; i++) {
            swipeLeft(tips);
            assertEquals("Tip " + i + " / 9", shown(tips));
        }
        assertEquals(app.getString(R.string.tip_password_title), tipTitle(tips));
    }

    private static void answer(Intent intent, String packageName) {
        // Registers a resolvable activity for exactly this intent, so the package manager reports
        // a matching app.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void rateOpensTheStoreOrTheWebAndMoreAppsItsPage() {
        // Makes Robolectric check that started intents resolve, so only intents registered through
        // answer() can be started.
        shadowOf(app).checkActivities(true);
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.evtero.notas"));
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.evtero.notas"));
        Intent moreApps = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.info_more_apps_url)));
        InformationActivity info = openInformation();

        // No store app: the web page.
        answer(web, "com.example.browser");
        info.findViewById(R.id.card_rate_app).performClick();
        // Compared by data only, since the URI is what tells the two rating targets apart.
        assertEquals(web.getData(), nextStarted(info).getData());

        // With a store app: the store.
        answer(market, "com.example.store");
        info.findViewById(R.id.card_rate_app).performClick();
        assertEquals(market.getData(), nextStarted(info).getData());

        answer(moreApps, "com.example.browser");
        info.findViewById(R.id.card_more_apps).performClick();
        // More apps starts a plain ACTION_VIEW of the URL string resource.
        Intent more = nextStarted(info);
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals(moreApps.getData(), more.getData());
    }
}
