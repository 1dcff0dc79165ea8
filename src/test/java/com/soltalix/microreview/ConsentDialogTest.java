/*
 * Robolectric tests that drive the launcher activity and its consent dialog through first launch,
 * agreeing, disagreeing, the back key and the title links. Each test calls launch() to start
 * whatever activity the manifest marks as launcher, then reaches the dialog through dialogOf() and
 * checks results in the same "Splash" preferences that the launcher reads. assertExits() stands
 * between the code under test and System.exit, so exit paths can be asserted without ending the
 * test process.
 */
package com.soltalix.microreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.security.Permission;
import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConsentDialogTest {

    /**
     * Expected address prefix for the linked pages; each link adds its type, "protocol" or
     * "policy".
     */
    private static final String PAGE = "https://www.sample-site.example/agreement.html?type=";

    /** Starts the activity that the manifest names as the launcher, as the phone's home screen does. */
    private static FragmentActivity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Resolving the launcher from the manifest means the tests follow whichever activity is
        // declared there, rather than naming one.
        String name = context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                .setup().get();
        // DialogFragment.show commits its transaction asynchronously, so without idling the looper
        // the fragment list would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        return (FragmentActivity) activity;
    }

    private static Dialog dialogOf(FragmentActivity activity) {
        // Assumes the consent dialog fragment is the first fragment; with no fragments this throws
        // IndexOutOfBoundsException.
        return ((DialogFragment) activity.getSupportFragmentManager().getFragments().get(0)).getDialog();
    }

    private static SharedPreferences splash() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Splash", Context.MODE_PRIVATE);
    }

    /** Runs the action with System.exit trapped, and fails unless the action asked to exit. */
    private static void assertExits(Runnable action) {
        // A local exception type lets the catch below match only the trapped exit, not any other
        // SecurityException.
        class Exit extends SecurityException {
        }
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allowing every permission lets the finally block reinstall the previous manager;
            // only the exit check is trapped.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit();
            }
        });
        try {
            action.run();
            // fail throws an AssertionError, which is not an Exit, so it escapes the catch.
            fail("the app did not exit");
        } catch (Exit expected) {
            // the process would have ended here
        } finally {
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void firstLaunchShowsFullScreenConsentWithFourLinkedTitles() throws Exception {
        Dialog dialog = dialogOf(launch());
        assertTrue(dialog.isShowing());
        // Tests the FLAG_FULLSCREEN bit of the window's flag mask.
        assertTrue((dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        Spanned text = (Spanned) ((TextView) dialog.findViewById(R.id.content)).getText();
        String plain = text.toString();
        assertTrue(plain.startsWith("感谢您信任并使用微评。"));
        // indexOf and lastIndexOf give the first and second occurrence of each six-character
        // title, brackets included; a title that appeared once would be checked twice at the same
        // offset.
        for (int start : new int[] {plain.indexOf("《服务协议》"), plain.indexOf("《隐私政策》"),
                plain.lastIndexOf("《服务协议》"), plain.lastIndexOf("《隐私政策》")}) {
            for (Class<?> type : new Class<?>[] {UnderlineSpan.class, ForegroundColorSpan.class, ClickableSpan.class}) {
                Object[] spans = text.getSpans(start, start + 6, type);
                // Exactly one span of each kind, starting and ending on the title's bounds.
                assertEquals(1, spans.length);
                assertEquals(start, text.getSpanStart(spans[0]));
                assertEquals(start + 6, text.getSpanEnd(spans[0]));
            }
            assertEquals(Color.parseColor("#0062E6"),
                    text.getSpans(start, start + 6, ForegroundColorSpan.class)[0].getForegroundColor());
        }
    }

    @Test
    public void launchAfterAgreementOpensMainScreenWithoutDialog() throws Exception {
        // commit writes synchronously, so the flag is stored before the launcher reads it.
        splash().edit().putBoolean("start_page", true).commit();
        FragmentActivity activity = launch();
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void agreeingRemembersConsentAndOpensMainScreen() throws Exception {
        FragmentActivity activity = launch();
        dialogOf(activity).findViewById(R.id.next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
        assertTrue(splash().getBoolean("start_page", false));
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Masking isolates the NEW_TASK bit from any other flags on the intent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disagreeingExitsWithoutWritingConsent() throws Exception {
        View close = dialogOf(launch()).findViewById(R.id.close);
        assertExits(close::performClick);
        // contains is used instead of getBoolean so that even a stored false fails the test.
        assertFalse(splash().contains("start_page"));
    }

    @Test
    public void backWarnsOnceThenExitsOnSecondPressWithinTwoSeconds() throws Exception {
        Dialog dialog = dialogOf(launch());
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // A true return means the dialog consumed the key.
        assertTrue(dialog.dispatchKeyEvent(down));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // The key-up must also be consumed and must leave the dialog open.
        assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(dialog.isShowing());
        // The same down event is sent again with no time advanced, so the second press falls
        // inside the two-second window.
        assertExits(() -> dialog.dispatchKeyEvent(down));
    }

    @Test
    public void eachTitleLinkOpensItsPageAboveTheDialog() throws Exception {
        FragmentActivity activity = launch();
        Dialog dialog = dialogOf(activity);
        TextView content = dialog.findViewById(R.id.content);
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // getSpans gives no ordering guarantee, so links are sorted by start offset to line up
        // with the expected types.
        Arrays.sort(links, Comparator.comparingInt(text::getSpanStart));
        String[] types = {"protocol", "policy", "protocol", "policy"};
        assertEquals(types.length, links.length);
        for (int i = 0; i < links.length; i++) {
            links[i].onClick(content);
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(SystemWebActivity.class.getName(), page.getComponent().getClassName());
            // Building the web activity from the captured intent lets the test read the address it
            // actually loads.
            Activity web = Robolectric.buildActivity(SystemWebActivity.class, page).setup().get();
            // The WebView is the only child of the content frame because setContentView is given
            // the WebView directly.
            WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(PAGE + types[i], shadowOf(view).getLastLoadedUrl());
        }
        // The links open pages on top of the dialog without dismissing it.
        assertTrue(dialog.isShowing());
    }
}
