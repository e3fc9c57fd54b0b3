/*
 * Navigation drawer that inflates its own menu layout, labels the buttons from DmmSdkCore's title
 * config and wires each one to a destination. Web-view pages open DmmWebViewActivity with a page
 * number, and store pages open the store app's activity with an explicit component. When
 * AppStoreUtil.getStoreAppPackageInfo throws NameNotFoundException, they open a web URL from
 * Constants instead. During init it also requests home info; the response fills mHomeInfo and
 * shows up to two recommended free Android apps in the footer slots. The stored context is cast to
 * Activity in several places, so the view must be created with an Activity.
 */
package com.galratix.asdk.api.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galratix.asdk.R;
import com.galratix.asdk.api.DmmSdk;
import com.galratix.asdk.core.DmmSdkCore;
import com.galratix.asdk.core.sandbox.entity.SandboxUserInfo;
import com.galratix.asdk.core.store.DmmApiError;
import com.galratix.asdk.core.store.DmmListener;
import com.galratix.asdk.core.store.DmmRequestHolder;
import com.galratix.asdk.core.store.GetHomeInfoConnection;
import com.galratix.asdk.core.store.GetHomeInfoEntity;
import com.galratix.asdk.core.anystore.ui.DmmMainActivity;
import com.galratix.asdk.core.ui.ExpandableHeightImageView;
import com.galratix.asdk.core.util.AppStoreUtil;
import com.galratix.asdk.core.util.DmmCommonUtil;
import android.util.LruCache;
import com.galratix.asdk.core.util.UiUtil;
import com.galratix.asdk.core.util.Util;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ドロワービューコンポーネント
 */
public class DmmNavigationView extends NavigationView {
    /** おすすめ無料アプリ数 */
    private static final int RECOMMEND_FREE_APP_NUM = 2;
    /**
     * ドロワーメニューレイアウトのGravity.<br>
     * デフォルトは Gravity.LEFT。
     */
    private int layoutGravity = Gravity.LEFT;

    /**
     * Each constructor hands off to init. Without attributes, layoutGravity stays at Gravity.LEFT.
     */
    public DmmNavigationView(Context context) {
        super(context);
        init(context, null);
    }

    public DmmNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DmmNavigationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Kept for the logout dialog, the toast and the Unity title lookup, and cast to Activity when
     * the logout restarts the app.
     */
    private Context context;
    /**
     * Set only by the home info response in apiConnect and read by loadHomeInfo.
     */
    private GetHomeInfoEntity.Data mHomeInfo;

    private void init(final Context context, AttributeSet attrs) {
        this.context = context;
        // Resets the timestamp used by UiUtil.isDoubleClicked before any of the guarded click
        // handlers below can consult it.
        UiUtil.initializeLastTimeClicked();
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    new int[]{android.R.attr.layout_gravity});
            // Reads android:layout_gravity from the XML attributes. If the array is missing or has
            // an unexpected length, Gravity.LEFT is kept.
            if (a != null && a.length() == 1) {
                layoutGravity = a.getInteger(0, Gravity.LEFT);
            }
            if (a != null) {
                a.recycle();
            }
        }
        // The drawer layout must be inflated into this view before any findViewById below. An id
        // missing from navigation_view would give null and fail at the first setText.
        View.inflate(context, R.layout.navigation_view, this);

        final RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.navigation_header);
        final Button buttonPoint = (Button) findViewById(R.id.drawer_point);
        final Button buttonMyGame = (Button) findViewById(R.id.drawer_mygame);
        final Button buttonCommunity = (Button) findViewById(R.id.drawer_community);
        final Button buttonSetting = (Button) findViewById(R.id.drawer_setting);
        final Button buttonTerm = (Button) findViewById(R.id.drawer_term);
        final Button buttonInquiry = (Button) findViewById(R.id.drawer_inquiry);
        final Button buttonAnnounce = (Button) findViewById(R.id.drawer_announce);

        // All button labels come from the web-view title config. The community label is skipped
        // when Util.isUnitySdk() is true, and so is its listener further down.
        buttonSetting.setText(DmmSdkCore.getWebViewTitleConfig().getSetting());
        buttonTerm.setText(DmmSdkCore.getWebViewTitleConfig().getRule());
        buttonInquiry.setText(DmmSdkCore.getWebViewTitleConfig().getInquiry());
        buttonPoint.setText(DmmSdkCore.getWebViewTitleConfig().getPoint());
        buttonMyGame.setText(DmmSdkCore.getWebViewTitleConfig().getMygame());
        buttonAnnounce.setText(DmmSdkCore.getWebViewTitleConfig().getNotification());
        if (!Util.isUnitySdk()) {
            buttonCommunity.setText(DmmSdkCore.getWebViewTitleConfig().getCommunity());
        }

        // Shared by the handlers that start web views and browser intents; this throws
        // ClassCastException if the view's context is not an Activity.
        final Activity activity = (Activity) context;

        // ヘッダー
        relativeLayout.setOnClickListener(new OnClickListener() {

            /**
             * ストアアプリのメイン画面へ遷移
             *
             * @param v
             *            ビュー
             */
            @Override
            public void onClick(final View v) {
                // A tap that UiUtil.isDoubleClicked reports as a repeat is dropped, so a fast
                // double tap does not start the screen twice. Most handlers here follow the same
                // pattern.
                if (UiUtil.isDoubleClicked()) {
                    return;
                }
                // One intent is filled by whichever branch runs, then started once at the end.
                Intent intent = new Intent();
                try {
                    // The result is not used; the call only decides the branch by whether it
                    // throws NameNotFoundException.
                    AppStoreUtil.getStoreAppPackageInfo(getContext());
                    ComponentName componentName = new ComponentName(
                            "com.galratix.app.store",
                            "com.galratix.app.store.activity.MainActivity");
                    intent.setComponent(componentName);
                    intent.putExtra("extrakeyIsAdult", DmmSdkCore.getSettings()
                            .isAdult());

                } catch (PackageManager.NameNotFoundException e) {
                    // The fallback opens the web store page in a browser, choosing the adult or
                    // general URL from the same isAdult setting passed as an extra above.
                    intent.setAction(Intent.ACTION_VIEW);
                    if (DmmSdkCore.getSettings().isAdult()) {
                        intent.setData(Uri.parse(Constants.URL_GAME_STORE_ADULT));
                    } else {
                        intent.setData(Uri.parse(Constants.URL_GAME_STORE_GENERAL));
                    }
                }
                getContext().startActivity(intent);
            }
        });

        buttonPoint.setOnClickListener(new OnClickListener() {

            /**
             * ポイントページへ遷移
             *
             * @param v
             */
            @Override
            public void onClick(final View v) {
                if (UiUtil.isDoubleClicked()) {
                    return;
                }
                // The number is handed unchanged to DmmWebViewActivity as EXTRA_PAGE by
                // forwardWebView; the setting and inquiry buttons do the same with 4 and 3.
                forwardWebView(activity, 7);
            }
        });

        buttonMyGame.setOnClickListener(new OnClickListener() {

            /**
             * myAppActivityへ遷移
             *
             * @param v
             *            ビュー
             */
            @Override
            public void onClick(final View v) {
                if (UiUtil.isDoubleClicked()) {
                    return;
                }
                forwardMyGame();
            }
        });

        // DMMコミュニティ
        if (!Util.isUnitySdk()) {
            // With no community endpoint, the button is disabled and grayed and never gets a
            // listener. Otherwise the endpoint is read again at click time and opened with
            // ACTION_VIEW.
            if (DmmSdkCore.getPortalAppEndpoints().getCommunity() == null) {
                buttonCommunity.setEnabled(false);
                buttonCommunity.setBackgroundColor(getResources().getColor(R.color.buttonDisableGray));
            } else {
                buttonCommunity.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (UiUtil.isDoubleClicked()) {
                            return;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(DmmSdkCore.getPortalAppEndpoints().getCommunity()));
                        activity.startActivity(intent);
                    }

                });
            }
        }

        buttonSetting.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (UiUtil.isDoubleClicked()) {
                    return;
                }
                forwardWebView(activity, 4);
            }
        });

        buttonTerm.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Opens the rule endpoint from DmmSdkCore.getPortalAppEndpoints() in a browser.
                // This handler has no double-click guard.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(DmmSdkCore.getPortalAppEndpoints().getRule()));
                activity.startActivity(intent);
            }
        });

        buttonInquiry.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (UiUtil.isDoubleClicked()) {
                    return;
                }
                forwardWebView(activity, 3);
            }
        });

        buttonAnnounce.setOnClickListener(new OnClickListener() {

            /**
             * お知らせ一覧へ遷移
             *
             * @param v
             *            ビュー
             */
            @Override
            public void onClick(final View v) {
                if (UiUtil.isDoubleClicked()) {
                    return;
                }
                Intent intent = new Intent();
                try {
                    // Same store-or-web pattern as the header, but the fallback is the single
                    // information-list URL for both adult and general settings.
                    AppStoreUtil.getStoreAppPackageInfo(getContext());
                    ComponentName componentName = new ComponentName(
                            "com.galratix.app.store",
                            "com.galratix.app.store.activity.AnnouncementListActivity");
                    intent.setComponent(componentName);
                    intent.putExtra("extrakeyIsAdult", DmmSdkCore.getSettings()
                            .isAdult());
                } catch (PackageManager.NameNotFoundException e) {
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(Constants.URL_INFORMATION_LIST));
                }
                getContext().startActivity(intent);
            }
        });

        // サンドボックスモードの場合にのみ表示される
        if ("sandbox".equals(DmmSdk.getSettings()
                .getDevelopmentMode())) {
            // The string-constant-first equals also works when getDevelopmentMode() returns null.
            // In that case, and in any mode other than sandbox, the button keeps its layout
            // visibility.
            Button buttonSandboxLogout = (Button) findViewById(R.id.drawer_sandbox_logout);
            buttonSandboxLogout.setVisibility(View.VISIBLE);
            buttonSandboxLogout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    showLogoutDialog();
                }
            });
        }

        // おすすめ無料アプリ
        if (mHomeInfo == null) {
            // At this point in init, mHomeInfo has not been set by any response yet, so the
            // request is sent and its response later calls loadHomeInfo.
            apiConnect();
        } else {
            loadHomeInfo();
        }
    }

    /**
     * Returns the gravity read from android:layout_gravity, or Gravity.LEFT when none was given.
     */
    public int getLayoutGravity() {
        return layoutGravity;
    }

    private void showLogoutDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.sandbox_dialog_title_logout);
        dialog.setMessage(R.string.sandbox_dialog_msg_logout);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                // ログアウト
                SandboxUserInfo sandboxUserInfo = new SandboxUserInfo(context);
                // OK clears the stored sandbox user, then the consumer token, and confirms with a
                // toast before restarting.
                sandboxUserInfo.clearUserInfo();
                DmmSdkCore.clearConsumerToken();
                Toast.makeText(context, "ログアウトしました", Toast.LENGTH_SHORT).show();

                // メインアクティビティーを起動し直す
                Activity activity = (Activity) context;
                dialogInterface.dismiss();
                // A fresh DmmMainActivity is started and the current activity finished, so the app
                // begins again from its main screen without the cleared login.
                activity.startActivity(new Intent(activity, DmmMainActivity.class));
                activity.finish();
            }
        });
        // Cancel only closes the dialog and leaves the login intact.
        dialog.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                dialogInterface.dismiss();
            }
        });
        dialog.show();
    }

    private void loadHomeInfo() {
        // Does nothing until the home info response has set mHomeInfo.
        if (mHomeInfo != null) {
            //おすすめ無料アプリの読み込み
            loadFreeRecommended(mHomeInfo.getFreeRecommended());
        }
    }

    private void loadFreeRecommended(GetHomeInfoEntity.FreeRecommended freeRecommended) {
        // The key visual URL, key application and list must all be non-null, or no recommendation
        // is shown. setFreeRecommended itself reads only the list.
        if (freeRecommended != null
                && !(freeRecommended.getKeyVisualUrl() == null)
                && !(freeRecommended.getKeyApplication() == null)
                && !(freeRecommended.getList() == null)) {

            setFreeRecommended(freeRecommended);
        }
    }

    private void apiConnect() {
        Map<String, String> parameters = new HashMap<>();
        if (DmmSdkCore.getSettings().isAdult()) {
            // The API receives is_adult as "1" or "0" from the adult setting.
            parameters.put("is_adult", "1");
        } else {
            parameters.put("is_adult", "0");
        }
        GetHomeInfoConnection<GetHomeInfoEntity> connection =
                new GetHomeInfoConnection<>(
                        getContext(),
                        parameters,
                        GetHomeInfoEntity.class,
                        new DmmListener<GetHomeInfoEntity>() {
                            @Override
                            public void onResponse(final GetHomeInfoEntity result) {
                                // The UI update runs from the listener, so the recommendations
                                // appear only after a successful response.
                                mHomeInfo = result.getData();
                                loadHomeInfo();
                            }

                            @Override
                            public void onErrorResponse(final DmmApiError error) {
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(final VolleyError error) {
                            }
                        }
                );
        // Nothing is fetched until connection() is called on the built request.
        connection.connection();
    }

    private void setFreeRecommended(GetHomeInfoEntity.FreeRecommended freeInfo) {

        // The process's one request queue, so no drawer starts dispatcher threads of its own.
        RequestQueue requestQueue = DmmRequestHolder.newRequestQueue(getContext());

        final List<View> recommend = new ArrayList<>();
        // Exactly two slots exist, matching RECOMMEND_FREE_APP_NUM. getAndroidApps never returns
        // more than that, which keeps recommend.get(i) in range; raising the constant without
        // adding slots would throw IndexOutOfBoundsException.
        recommend.add(findViewById(R.id.reccomend_game_1));
        recommend.add(findViewById(R.id.reccomend_game_2));

        final List<GetHomeInfoEntity.FreeApplication> apps = getAndroidApps(freeInfo);
        // The footer is made visible only when at least one app qualifies. With an empty list the
        // loop below does not run.
        if (apps.size() != 0) {
            findViewById(R.id.navigation_footer).setVisibility(View.VISIBLE);
        }

        for (int i = 0; i < apps.size(); i++) {
            // Only the first apps.size() slots are shown and filled, so with one app only the
            // first slot changes.
            recommend.get(i).setVisibility(VISIBLE);

            // The loop variable cannot be captured by the anonymous listener, so a final copy
            // holds this slot's index for the tap.
            final int index = i;

            // タップでAppStoreに画面遷移する
            recommend.get(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    forwardOlgDetail(
                            apps.get(index).getAppId(), apps.get(index).getTitle());
                }
            });

            ExpandableHeightImageView image = (ExpandableHeightImageView) recommend.
                    get(i).findViewById(R.id.gridItemAppImage);
            //画像を設定
            image.setDefaultImageResId(R.drawable.ico_loading);
            image.setErrorImageResId(R.drawable.ico_loading);
            // Each slot gets its own ImageLoader and LruCacheSample on the queue above.
            // ico_loading is shown both while the image loads and if it fails.
            image.setImageUrl(apps.get(i).getImageUrl(),
                    new ImageLoader(requestQueue, new LruCacheSample()));

            //タイトルを設定
            final TextView title;
            // When Util.isUnitySdk() is true, the title id is resolved by name in the host package
            // rather than through R.id. The null check below also covers a lookup that finds
            // nothing.
            if (Util.isUnitySdk()) {
                int id = context.getResources().getIdentifier(
                        "gridItemAppName", "id", context.getPackageName());
                title = (TextView) recommend.get(i).findViewById(id);
            } else {
                title = (TextView) recommend.get(i).findViewById(R.id.gridItemAppName);
            }
            if (title != null) {
                title.setText(apps.get(i).getTitle());
                // Two lines are reserved before layout, and the text is shortened once the view
                // has been laid out and has a width.
                title.setLines(2);
                title.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The listener removes itself on its first call, so the shortening
                                // runs once. Below JELLY_BEAN only the older method name exists.
                                if (Build.VERSION.SDK_INT
                                        < Build.VERSION_CODES.JELLY_BEAN) {
                                    title.getViewTreeObserver()
                                            .removeGlobalOnLayoutListener(this);
                                } else {
                                    title.getViewTreeObserver()
                                            .removeOnGlobalLayoutListener(this);
                                }
                                // The title is replaced with Util.multilineEllipsize's two-line
                                // version, cut at the end, and the line count is set again.
                                title.setText(Util.multilineEllipsize(
                                        title, 2, TextUtils.TruncateAt.END));
                                title.setLines(2);
                            }
                        }
                );
            }

            // The new badge is only switched on here, never off.
            if (apps.get(i).isNew()) {
                recommend.get(i).findViewById(R.id.icon_new).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Memory cache for Volley's ImageLoader, keyed by image URL and sized in kilobytes.
     */
    public class LruCacheSample implements ImageLoader.ImageCache {
        private LruCache<String, Bitmap> mMemoryCache;

        LruCacheSample() {
            // Cache size is one eighth of the maximum heap in KB. Example: a 256 MB heap gives
            // 262144 KB, so the cache holds 32768 KB.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = maxMemory / 8; // LruCacheの最大サイズ(KB)

            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(final String key, final Bitmap bitmap) {
                    // Sizes are in KB to match the cache limit. A 200×200 ARGB_8888 bitmap has 800
                    // row bytes × 200 rows = 160000 bytes, which counts as 156 KB; a bitmap under
                    // 1024 bytes counts as 0.
                    return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
                }
            };
        }

        @Override
        public Bitmap getBitmap(final String url) {
            // Returns null on a miss, which makes ImageLoader fetch the URL over the queue.
            return mMemoryCache.get(url);
        }

        @Override
        public void putBitmap(final String url, final Bitmap bitmap) {
            // Storing may evict least-recently-used bitmaps once the total passes the KB limit.
            mMemoryCache.put(url, bitmap);
        }
    }

    /**
     * Android向けアプリリストを作成
     *
     * @param freeInfo FreeInfo
     * @return AndroidApp List
     */
    private List<GetHomeInfoEntity.FreeApplication> getAndroidApps(
            GetHomeInfoEntity.FreeRecommended freeInfo) {
        List<GetHomeInfoEntity.FreeApplication> apps = new ArrayList<>();
        // Keeps Android apps whose id differs from this app's own DmmSdk app id, in list order.
        // Example: [A android, B not android, own app, C android, D android] gives [A, C].
        for (GetHomeInfoEntity.FreeApplication application : freeInfo.getList()) {
            if (application.isAndroidApp() && (!DmmSdk.getSettings().getAppId().equals(
                    application.getAppId()))) {
                apps.add(application);
                // Stops as soon as RECOMMEND_FREE_APP_NUM apps are collected, so later entries are
                // never examined.
                if (RECOMMEND_FREE_APP_NUM == apps.size()) {
                    break;
                }
            }
        }
        return apps;
    }

    /**
     * AppStoreのアプリ詳細へ遷移する
     *
     * @param appId appId
     * @param title title(未使用)
     */
    private void forwardOlgDetail(final String appId, final String title) {
        // The title argument is ignored, and only the app id is passed on.
        forwardOlgDetail(appId);
    }

    /**
     * AppStoreのアプリ詳細へ遷移する
     *
     * @param appId appId
     */
    private void forwardOlgDetail(final String appId) {

        // An app id that DmmCommonUtil.isEmpty reports as empty starts nothing.
        if (DmmCommonUtil.isEmpty(appId)) {
            return;
        }

        Intent intent = new Intent();
        try {
            // When the store app is present, its custom-scheme URI is viewed, with the app id and
            // adult flag passed as extras.
            AppStoreUtil.getStoreAppPackageInfo(getContext());

            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("dmmgamestore://netgame"));
            intent.putExtra("extrakeyAppId", appId);
            intent.putExtra("extrakeyIsAdult", DmmSdkCore.getSettings().isAdult());
        } catch (PackageManager.NameNotFoundException e) {
            // The fallback appends the app id to the adult or general detail base from Constants;
            // for example, id 123 gives the general base followed by 123.
            intent.setAction(Intent.ACTION_VIEW);
            if (DmmSdkCore.getSettings().isAdult()) {
                intent.setData(Uri.parse(
                        Constants.URL_GAMES_DETAIL_ADULT_BASE + appId));
            } else {
                intent.setData(Uri.parse(
                        Constants.URL_GAMES_DETAIL_GENERAL_BASE + appId));
            }
        }
        getContext().startActivity(intent);
    }

    /**
     * マイゲーム遷移
     */
    private void forwardMyGame() {
        // Same store-or-web pattern as the header, but the target is the store's MyAppActivity.
        Intent intent = new Intent();
        try {
            AppStoreUtil.getStoreAppPackageInfo(getContext());
            ComponentName componentName = new ComponentName("com.galratix.app.store",
                    "com.galratix.app.store.activity.MyAppActivity");
            intent.setComponent(componentName);
            intent.putExtra("extrakeyIsAdult", DmmSdkCore.getSettings().isAdult());
        } catch (PackageManager.NameNotFoundException e) {
            intent.setAction(Intent.ACTION_VIEW);
            if (DmmSdkCore.getSettings().isAdult()) {
                intent.setData(Uri.parse(Constants.URL_GAME_STORE_ADULT));
            } else {
                intent.setData(Uri.parse(Constants.URL_GAME_STORE_GENERAL));
            }
        }
        getContext().startActivity(intent);
    }

    private void forwardWebView(final Activity activity, final int viewId) {
        // The explicit intent to DmmWebViewActivity carries the page number under EXTRA_PAGE and
        // is started from the given activity.
        Intent intent = new Intent(activity, DmmWebViewActivity.class);
        intent.putExtra(DmmWebViewActivity.EXTRA_PAGE, viewId);
        activity.startActivity(intent);
    }

}
