/*
 * Tests the update screen and the download code behind it. With the store app installed the screen
 * opens the store instead; otherwise it shows the no-update and update states and downloads the
 * new APK with progress. Downloads can be cancelled, are capped at three at once, fail without
 * storage room, and do not start offline. A recreated screen keeps a single FileObserver, and the
 * observer's bar list holds up under concurrent changes. A download counts only when the whole
 * file arrives, and the games API connections share token handling. Each test starts a new process
 * with apk_version=129 and a roomy download folder, and teardown resets the app state.
 * Asynchronous work is awaited through Host.await.
 */
package com.galratix.asdk.core.anystore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.FileObserver;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Cache;
import com.galratix.asdk.R;
import com.galratix.asdk.core.anystore.auth.GamesAuthAgent;
import com.galratix.asdk.core.anystore.connection.GameApkDetailConnection;
import com.galratix.asdk.core.anystore.download.DownloadClient;
import com.galratix.asdk.core.anystore.download.DownloadObserver;
import com.galratix.asdk.core.anystore.download.DownloadRequest;
import com.galratix.asdk.core.anystore.entity.GameApkDetailEntity;
import com.galratix.asdk.core.anystore.fragment.UpdateAppFragment;
import com.galratix.asdk.core.anystore.ui.UpdateAppActivity;
import com.galratix.asdk.core.anystore.util.ApplicationNetGameUtil;
import com.galratix.asdk.core.store.DmmApiError;
import com.galratix.asdk.core.store.DmmListener;
import com.galratix.asdk.core.store.DmmRequestHolder;

import org.json.JSONArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFileObserver;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The file path the update for app 900001 downloads to; the update and cancel tests check its
     * size and existence.
     */
    private final File apk = new File(ApplicationNetGameUtil.getDownloadFullFilePath(context, "900001"));
    /**
     * Kept so tests can drive the lifecycle: pause, stop, restart, recreate and destroy.
     */
    private ActivityController<UpdateAppActivity> screen;

    @Before
    public void room() throws Exception {
        Host.newProcess();
        Host.standIn("/app-state?apk_version=129");
        // Registers 1 << 20 (1,048,576) total, free and available blocks for the download folder,
        // enough room for the 512 KiB APK; noRoomFailsTheDownload registers 1, 0, 0 instead.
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
        // With the store app installed, the screen finishes at once and opens the store's detail
        // page for app 900001.
        assertTrue(activity.isFinishing());
        assertEquals("http://www.dmm.com/app/-/appstore/download?action=detail&content_id=900001&is_digital=0",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void noUpdate() throws Exception {
        // At 128 the screen shows the no-update button and hides the update button.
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
        // The version is shown as "1." plus the apk_version, and the 512 KiB file as "0.5MB".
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
        // The installer receives the APK through a content URI from the app's file provider rather
        // than a file path.
        assertEquals("content://jp.co.galratix.fanzagames.monmusutdx.fileprovider/apk/900001.apk", install.getDataString());
        assertEquals(512 * 1024, apk.length());
        // 512 * 1024 = 524,288 bytes downloaded, and the bar's max of 512 equals that length
        // divided by 1024.
        assertEquals(512, progress.getMax());
        assertTrue(toasted("サンプルゲームのダウンロードが完了しました"));
    }

    @Test
    public void cancelStopsAndRemovesTheDownload() {
        UpdateAppActivity activity = open();
        Host.await(() -> visible(activity, R.id.fragm_detail_bt_exec));
        activity.findViewById(R.id.fragm_detail_bt_exec).performClick();
        // Cancelling right after starting shows the cancel toast, hides the progress and leaves no
        // task. The partial file is removed asynchronously, hence the wait on apk.exists().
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
            // addDownloadRequest returns 1, 2 and 3 for the first three requests and 0 for the
            // fourth, which is refused with the limit toast; the test then waits for all tasks to
            // end.
            assertEquals(i == 4 ? 0 : i, client.addDownloadRequest(request));
        }
        assertEquals(context.getString(R.string.download_limit_over), ShadowToast.getTextOfLatestToast());
        Host.await(() -> client.getTaskCount() == 0);
    }

    @Test
    public void noRoomFailsTheDownload() {
        // One block with none free or available: the download fails with the storage toast and
        // then the general error, and the update button comes back.
        ShadowStatFs.registerStats(ApplicationNetGameUtil.getDownloadBaseDir(context), 1, 0, 0);
        UpdateAppActivity activity = open();
        Host.await(() -> visible(activity, R.id.fragm_detail_bt_exec));
        activity.findViewById(R.id.fragm_detail_bt_exec).performClick();
        Host.await(() -> toasted(context.getString(R.string.download_storage_over)));
        assertTrue(toasted(context.getString(R.string.download_error_general)));
        assertFalse(visible(activity, R.id.frgm_detail_progressbox));
        assertTrue(visible(activity, R.id.fragm_detail_execbox));

        // the same failure after the player has left
        ShadowToast.reset();
        activity.findViewById(R.id.fragm_detail_bt_exec).performClick();
        // Destroying the screen right after the click must still let the failure report itself.
        screen.pause().stop().destroy();
        Host.await(() -> toasted(context.getString(R.string.download_error_general)));
    }

    @Test
    public void offlineDoesNotStart() {
        UpdateAppActivity activity = open();
        Host.await(() -> visible(activity, R.id.fragm_detail_bt_exec));
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the click only shows the network error toast and adds no task.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.fragm_detail_bt_exec).performClick();
        assertEquals(context.getString(R.string.error_network_message), ShadowToast.getTextOfLatestToast());
        assertEquals(0, DownloadClient.getInstance(context).getTaskCount());
    }

    /**
     * Reads a private field by reflection, from the fragment or from Robolectric's shadow.
     */
    private static Object field(Class<?> type, String name, Object owner) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void aRotatedScreenKeepsOneFileObserver() throws Exception {
        UpdateAppActivity activity = open();
        Host.await(() -> visible(activity, R.id.fragm_detail_bt_exec));
        Object first = field(UpdateAppFragment.class, "mObserver", activity.getSupportFragmentManager().getFragments().get(0));
        screen.recreate();
        Host.await(() -> visible(screen.get(), R.id.fragm_detail_bt_exec));
        Object second = field(UpdateAppFragment.class, "mObserver", screen.get().getSupportFragmentManager().getFragments().get(0));
        // After recreation the new fragment holds a different observer. The new one has a watcher
        // running and the first one's watcher is null, meaning it stopped.
        assertNotSame(first, second);
        // Robolectric's observer has a watcher while it watches
        assertNotNull(field(ShadowFileObserver.class, "watcherRunnable", Shadow.extract(second)));
        assertNull("the first one stopped", field(ShadowFileObserver.class, "watcherRunnable", Shadow.extract(first)));
    }

    @Test
    public void theObserverWalksItsBarsWhileTheScreenChangesThem() throws Exception {
        DownloadObserver observer = new DownloadObserver(context, ApplicationNetGameUtil.getDownloadBaseDir(context), "900001");
        ProgressBar bar = new ProgressBar(context);
        for (int id = 1; id <= 50; id++) {
            // Fifty bars, all the same view, registered under ids 1 to 50.
            observer.addMonitorFile(id, bar);
        }
        AtomicBoolean done = new AtomicBoolean();
        // Adds and removes id 99 in a loop while the main thread delivers 2000 MODIFY events. The
        // test passes as long as neither side throws, and the join in finally stops the thread
        // even if onEvent throws.
        Thread screenThread = new Thread(() -> {
            while (!done.get()) {
                observer.addMonitorFile(99, bar);
                observer.removeMonitorFile(99);
            }
        });
        screenThread.start();
        try {
            for (int i = 0; i < 2000; i++) {
                observer.onEvent(FileObserver.MODIFY, "900001.apk");
            }
        } finally {
            done.set(true);
            screenThread.join();
        }
    }

    /**
     * Download outcomes keyed by file name, filled by the listener in download().
     */
    private final Map<String, Boolean> outcomes = new HashMap<>();

    /** Downloads into the download folder; returns whether the download reported success. */
    private boolean download(String url, String fileName) {
        DownloadRequest request = new DownloadRequest();
        request.setUrl(url);
        request.setFileName(fileName);
        request.setDownloadDirPath(ApplicationNetGameUtil.getDownloadBaseDir(context));
        request.setTitle(fileName);
        request.setListener(new DownloadRequest.DownloadRequestListener() {
            @Override public void downloadSuccess(DownloadRequest done) { outcomes.put(done.getFileName(), true); }
            @Override public void downloadFailed(DownloadRequest done) { outcomes.put(done.getFileName(), false); }
        });
        DownloadClient.getInstance(context).addDownloadRequest(request);
        // Blocks until the listener has recorded a success or failure for this file name.
        Host.await(() -> outcomes.containsKey(fileName));
        return outcomes.get(fileName);
    }

    @Test
    public void aDownloadSucceedsOnlyWithTheWholeFile() throws Exception {
        String url = "https://games.store.example/apk/900001.apk";
        File dir = new File(ApplicationNetGameUtil.getDownloadBaseDir(context));
        Host.standIn("/app-state?apk=down");
        // With apk=down the server answers with an error, and the download reports failure.
        assertFalse("the server's error is no download", download(url, "refused.apk"));

        // a server that ignores the range sends the whole file, which replaces the partial one
        Host.standIn("/app-state?apk=whole");
        byte[] whole;
        try (InputStream in = new URL(url).openStream()) {
            whole = in.readAllBytes();
        }
        dir.mkdirs();
        // Writes the first 1000 bytes of the real file as a leftover partial. With apk=whole the
        // server ignores the range request, and the finished file must equal the whole download.
        Files.write(new File(dir, "whole.apk").toPath(), Arrays.copyOf(whole, 1000));
        assertTrue(download(url, "whole.apk"));
        assertArrayEquals(whole, Files.readAllBytes(new File(dir, "whole.apk").toPath()));

        // no size from an address without a scheme: an empty file of a failed run is no download either
        assertTrue(new File(dir, "offline.apk").createNewFile());
        // A URL without a scheme gives no size, so the existing empty file is not taken as a
        // finished download.
        assertFalse(download("games.store.example/apk/900001.apk", "offline.apk"));
    }

    @Test
    public void gamesApiConnections() throws Exception {
        // A one-element array, so the listener lambda can store the token.
        String[] token = new String[1];
        GamesAuthAgent agent = GamesAuthAgent.getInstance(context);
        agent.callAccessToken(new GamesAuthAgent.DmmGamesTokenListener() {
            @Override public void onSuccess(String accessToken) { token[0] = accessToken; }
            @Override public void onFailure(DmmApiError error) { }
        });
        Host.await(() -> token[0] != null);
        List<GameApkDetailEntity> answers = new ArrayList<>();
        List<DmmApiError> errors = new ArrayList<>();
        GameApkDetailConnection<GameApkDetailEntity> details = new GameApkDetailConnection<>(context,
                new HashMap<>(Map.of("app_id", "900001")), GameApkDetailEntity.class, new DmmListener<GameApkDetailEntity>() {
                    @Override public void onResponse(GameApkDetailEntity response) { answers.add(response); }
                    @Override public void onErrorResponse(DmmApiError error) { errors.add(error); }
                });

        // asked again (a retry): the same address
        for (int call = 1; call <= 2; call++) {
            // connectSecure returns true each time; the loop waits until answers holds one more
            // response per call.
            assertTrue(details.connectSecure(token[0]));
            int answered = call;
            Host.await(() -> answers.size() == answered);
        }
        JSONArray asked = Host.requests("/detail/api/v1/android-app/");
        // Reads the last recorded request, which is the retry, and requires the same app_id query
        // as the first.
        assertEquals("app_id=900001", asked.getJSONObject(asked.length() - 1).getString("query"));

        // cached under its own key, and cleared from there
        details.setCacheKey("apk-details");
        // With the cache key set, the response is stored under "apk-details", and clearCache
        // removes exactly that entry.
        details.connectSecure(token[0], false, true, 60000);
        Host.await(() -> answers.size() == 3);
        Cache cache = DmmRequestHolder.newRequestQueue(context).getCache();
        assertNotNull(cache.get("apk-details"));
        details.clearCache();
        assertNull(cache.get("apk-details"));

        // a stored token the games API won't refresh: the connection hears of it
        context.getSharedPreferences("dmmsdk_pref_games_accesstoken", Context.MODE_PRIVATE).edit()
                .putString("accesstoken", "stale").putLong("accesstoken_expire", 0).commit();
        assertTrue(agent.secureConnect(details));
        Host.await(() -> !errors.isEmpty());
        assertEquals(510, errors.get(0).getErrorCode());
        assertEquals(3, answers.size());
    }
}
