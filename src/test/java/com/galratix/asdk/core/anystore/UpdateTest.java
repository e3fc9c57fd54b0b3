package com.galratix.asdk.core.anystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galratix.asdk.R;
import com.galratix.asdk.core.anystore.download.DownloadClient;
import com.galratix.asdk.core.anystore.download.DownloadRequest;
import com.galratix.asdk.core.anystore.ui.UpdateAppActivity;
import com.galratix.asdk.core.anystore.util.ApplicationNetGameUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final File apk = new File(ApplicationNetGameUtil.getDownloadFullFilePath(context, "900001"));
    private ActivityController<UpdateAppActivity> screen;

    @Before
    public void room() throws Exception {
        Host.newProcess();
        Host.standIn("/app-state?apk_version=129");
        ShadowStatFs.registerStats(ApplicationNetGameUtil.getDownloadBaseDir(context), 1 << 20, 1 << 20, 1 << 20);
    }

    @After
    public void defaults() throws Exception {
        Host.standIn("/app-state");
    }

    private UpdateAppActivity open() {
        screen = Robolectric.buildActivity(UpdateAppActivity.class).setup();
        return screen.get();
    }

    private static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static boolean toasted(String text) {
        return ShadowToast.showedToast(text);
    }

    @Test
    public void withTheStoreTheStorePageOpens() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.galratix.app.store";
        shadowOf(context.getPackageManager()).installPackage(store);
        UpdateAppActivity activity = open();
        assertTrue(activity.isFinishing());
        assertEquals("http://www.dmm.com/app/-/appstore/download?action=detail&content_id=900001&is_digital=0",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void noUpdate() throws Exception {
        Host.standIn("/app-state?apk_version=128");
        UpdateAppActivity activity = open();
        Host.await(() -> visible(activity, R.id.fragm_detail_bt_noupdate));
        assertEquals("サンプルゲーム", ((TextView) activity.findViewById(R.id.fragm_app_name)).getText().toString());
        assertFalse(visible(activity, R.id.fragm_detail_bt_exec));
    }

    @Test
    public void updateDownloadsWithProgressThenInstalls() {
        UpdateAppActivity activity = open();
        Host.await(() -> visible(activity, R.id.fragm_detail_bt_exec));
        assertEquals("1.129", ((TextView) activity.findViewById(R.id.fragm_update_version)).getText().toString());
        assertEquals("0.5MB", ((TextView) activity.findViewById(R.id.fragm_update_filesize)).getText().toString());

        activity.findViewById(R.id.fragm_detail_bt_exec).performClick();
        assertTrue(visible(activity, R.id.frgm_detail_progressbox));
        ProgressBar progress = activity.findViewById(R.id.frgm_detail_progress);
        Host.await(() -> progress.getProgress() > 0);
        // the player leaves the screen and comes back while it downloads
        screen.pause().stop().restart().start().resume();
        assertTrue("the progress stays on screen", visible(activity, R.id.frgm_detail_progressbox));

        Host.await(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content://jp.co.galratix.fanzagames.monmusutdx.fileprovider/apk/900001.apk", install.getDataString());
        assertEquals(512 * 1024, apk.length());
        assertEquals(512, progress.getMax());
        assertTrue(toasted("サンプルゲームのダウンロードが完了しました"));
    }

    @Test
    public void cancelStopsAndRemovesTheDownload() {
        UpdateAppActivity activity = open();
        Host.await(() -> visible(activity, R.id.fragm_detail_bt_exec));
        activity.findViewById(R.id.fragm_detail_bt_exec).performClick();
        activity.findViewById(R.id.frgm_detail_bt_cancel).performClick();
        Host.await(() -> toasted("サンプルゲームのダウンロードをキャンセルしました"));
        assertFalse(visible(activity, R.id.frgm_detail_progressbox));
        assertEquals(0, DownloadClient.getInstance(context).getTaskCount());
        Host.await(() -> !apk.exists());
    }

    @Test
    public void theFourthDownloadIsRefused() {
        DownloadClient client = DownloadClient.getInstance(context);
        for (int i = 1; i <= 4; i++) {
            DownloadRequest request = new DownloadRequest();
            request.setUrl("https://games.store.example/apk/900001.apk?copy=" + i);
            request.setFileName("copy" + i + ".apk");
            request.setDownloadDirPath(ApplicationNetGameUtil.getDownloadBaseDir(context));
            request.setTitle("copy" + i);
            assertEquals(i == 4 ? 0 : i, client.addDownloadRequest(request));
        }
        assertEquals(context.getString(R.string.download_limit_over), ShadowToast.getTextOfLatestToast());
        Host.await(() -> client.getTaskCount() == 0);
    }

    @Test
    public void noRoomFailsTheDownload() {
        ShadowStatFs.registerStats(ApplicationNetGameUtil.getDownloadBaseDir(context), 1, 0, 0);
        UpdateAppActivity activity = open();
        Host.await(() -> visible(activity, R.id.fragm_detail_bt_exec));
        activity.findViewById(R.id.fragm_detail_bt_exec).performClick();
        Host.await(() -> toasted(context.getString(R.string.download_storage_over)));
        assertTrue(toasted(context.getString(R.string.download_error_general)));
        assertFalse(visible(activity, R.id.frgm_detail_progressbox));
        assertTrue(visible(activity, R.id.fragm_detail_execbox));
    }

    @Test
    public void offlineDoesNotStart() {
        UpdateAppActivity activity = open();
        Host.await(() -> visible(activity, R.id.fragm_detail_bt_exec));
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.fragm_detail_bt_exec).performClick();
        assertEquals(context.getString(R.string.error_network_message), ShadowToast.getTextOfLatestToast());
        assertEquals(0, DownloadClient.getInstance(context).getTaskCount());
    }
}
