/*
 * Tests DmmNavigationView set up alone in a plain Robolectric activity after the endpoints have
 * been initialized. It checks the labels, which button opens which page or store screen, that a
 * quick second tap is dropped, and that a community flag of 0 disables a button. It also checks
 * the recommended games loaded over Volley and the sandbox logout that restarts the launch. tap()
 * advances the main looper by a second before each click so that consecutive taps in one test all
 * count, while doubleTapIsIgnored clicks without waiting. Teardown resets the app state because
 * noCommunityDisablesItsButton changes it.
 */
package com.galratix.asdk.api.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galratix.asdk.R;
import com.galratix.asdk.core.DmmSdkCore;
import com.galratix.asdk.core.anystore.ui.DmmMainActivity;
import com.galratix.asdk.core.sandbox.entity.SandboxUserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import standin.Host;

/** The drawer inside an app's own screen, after the launch has fetched the config. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A fresh activity built in setup before each test, whose started activities the tests read.
     */
    private Activity screen;

    @Before
    public void launched() throws Exception {
        DmmSdkCore.initializeEndpoints();
        screen = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void defaults() throws Exception {
        Host.standIn("/app-state");
    }

    /** The app's layout: the drawer alone, at the end side. */
    private DmmNavigationView drawer() {
        // The attribute set gives the drawer end gravity, which buttonsAndTheirPages reads back
        // from getLayoutGravity.
        DmmNavigationView drawer = new DmmNavigationView(screen,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.layout_gravity, "end").build());
        screen.setContentView(drawer);
        return drawer;
    }

    private Intent tap(View drawer, int button) {
        // a second tap within a second counts as a double tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.findViewById(button).performClick();
        // Null when the tap started nothing, as with the disabled community button.
        return shadowOf(screen).getNextStartedActivity();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void buttonsAndTheirPages() {
        DmmNavigationView drawer = drawer();
        assertEquals(Gravity.END, drawer.getLayoutGravity());
        assertEquals("設定", text(drawer, R.id.drawer_setting));
        assertEquals("マイゲーム", text(drawer, R.id.drawer_mygame));
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.drawer_sandbox_logout).getVisibility());

        // Each pair is a button id and the PAGE extra expected on the DmmWebViewActivity it opens.
        int[][] pages = {{R.id.drawer_point, 7}, {R.id.drawer_setting, 4}, {R.id.drawer_inquiry, 3}};
        for (int[] page : pages) {
            Intent intent = tap(drawer, page[0]);
            assertEquals(DmmWebViewActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(page[1], intent.getIntExtra("PAGE", 0));
        }
        // With no store app installed, the header, my-game and announcement buttons open web
        // addresses.
        assertEquals(Constants.URL_GAME_STORE_GENERAL, tap(drawer, R.id.navigation_header).getDataString());
        assertEquals(Constants.URL_GAME_STORE_GENERAL, tap(drawer, R.id.drawer_mygame).getDataString());
        assertEquals(Constants.URL_INFORMATION_LIST, tap(drawer, R.id.drawer_announce).getDataString());
        assertEquals("https://www.portal-com.example/rule/", tap(drawer, R.id.drawer_term).getDataString());
        assertEquals("https://community.sample.example/900001/", tap(drawer, R.id.drawer_community).getDataString());

        PackageInfo store = new PackageInfo();
        store.packageName = "com.galratix.app.store";
        // Once the store package is installed, the same three buttons open the store app's own
        // activities by component name.
        shadowOf(context.getPackageManager()).installPackage(store);
        assertEquals("com.galratix.app.store.activity.MainActivity",
                tap(drawer, R.id.navigation_header).getComponent().getClassName());
        assertEquals("com.galratix.app.store.activity.MyAppActivity",
                tap(drawer, R.id.drawer_mygame).getComponent().getClassName());
        assertEquals("com.galratix.app.store.activity.AnnouncementListActivity",
                tap(drawer, R.id.drawer_announce).getComponent().getClassName());
    }

    @Test
    public void doubleTapIsIgnored() {
        DmmNavigationView drawer = drawer();
        // Two clicks with no time between them: only the first starts an activity (PAGE 7) and the
        // second starts nothing.
        drawer.findViewById(R.id.drawer_point).performClick();
        drawer.findViewById(R.id.drawer_setting).performClick();
        assertEquals(7, shadowOf(screen).getNextStartedActivity().getIntExtra("PAGE", 0));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void noCommunityDisablesItsButton() throws Exception {
        // Endpoints are initialized again after changing the app state, so the drawer built next
        // sees community=0 and adult=1. adult=1 also moves the header to the adult store address.
        Host.standIn("/app-state?community=0&adult=1");
        DmmSdkCore.initializeEndpoints();
        DmmNavigationView drawer = drawer();
        Button community = drawer.findViewById(R.id.drawer_community);
        assertFalse(community.isEnabled());
        assertNull(tap(drawer, R.id.drawer_community));
        assertEquals(Constants.URL_GAME_STORE_ADULT, tap(drawer, R.id.navigation_header).getDataString());
    }

    /**
     * Counts live threads whose class is Volley's NetworkDispatcher, to see whether building a
     * drawer starts new ones.
     */
    private static long volleyDispatchers() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getName().equals("com.android.volley.NetworkDispatcher")).count();
    }

    @Test
    public void twoRecommendedGamesFromTheStore() {
        DmmNavigationView earlier = drawer();
        Host.await(() -> earlier.findViewById(R.id.navigation_footer).getVisibility() == View.VISIBLE);
        // Taken after the first drawer has finished loading, so a second drawer that made its own
        // request queue would raise the count.
        long dispatchers = volleyDispatchers();
        DmmNavigationView drawer = drawer();
        Host.await(() -> drawer.findViewById(R.id.navigation_footer).getVisibility() == View.VISIBLE);
        assertEquals("drawers share the process's request queue", dispatchers, volleyDispatchers());
        View first = drawer.findViewById(R.id.reccomend_game_1);
        View second = drawer.findViewById(R.id.reccomend_game_2);
        assertEquals("ファンタジー冒険", text(first, R.id.gridItemAppName));
        // The first recommended game is marked new and the second is not.
        assertEquals(View.VISIBLE, first.findViewById(R.id.icon_new).getVisibility());
        assertEquals("パズルの森", text(second, R.id.gridItemAppName));
        assertEquals(View.GONE, second.findViewById(R.id.icon_new).getVisibility());
        first.performClick();
        // Tapping a recommended game opens its detail page, which is the base address plus its app
        // id.
        assertEquals(Constants.URL_GAMES_DETAIL_GENERAL_BASE + "100101", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void sandboxLogoutStartsTheLaunchAgain() {
        new SandboxUserInfo(context).setUniqueId("sandbox-user");
        DmmNavigationView drawer = drawer();
        drawer.findViewById(R.id.drawer_sandbox_logout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.sandbox_dialog_msg_logout), shadowOf(dialog).getMessage().toString());
        // Declining the logout dialog leaves the stored sandbox id as it was.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("sandbox-user", new SandboxUserInfo(context).getUniqueId());

        drawer.findViewById(R.id.drawer_sandbox_logout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted by the dialog button run before the checks: the id becomes "",
        // DmmMainActivity starts again and this screen finishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", new SandboxUserInfo(context).getUniqueId());
        assertEquals(DmmMainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
