/*
 * Answers questions about the build and the launch from the asdk settings, and ellipsizes a
 * TextView's text over several lines. First-boot detection reads and sets a flag in
 * SharedPreferences, and it keeps the answer for the application context in a synchronized map.
 * This makes every caller in the same process see the same result, even though the flag has
 * already been written by the first call.
 */
package com.galratix.asdk.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.widget.TextView;

import com.galratix.asdk.api.DmmSdk;
import com.galratix.asdk.api.DmmSdkSetting;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * ビルドと起動の種類。
 */
public final class Util {

    private static final String PREF_NAME = "dmmsdk_boot";
    private static final String PREF_BOOTED = "booted";

    /** Decided once per application (process): the launch's two callers ask from different threads. */
    private static final Map<Context, Boolean> FIRST_BOOT = new WeakHashMap<>();

    private Util() {
    }

    /**
     * @return Unityビルド (ネイティブ実装を使わない設定) の場合true
     */
    public static boolean isUnitySdk() {
        return DmmSdk.getSettings().isNotUseNativeImplementation();
    }

    public static boolean isStaging() {
        // Compares the constant first, so a null environment gives false.
        return DmmSdkSetting.ENVIRONMENT_STAGING.equals(DmmSdk.getSettings().getEnvironment());
    }

    public static boolean isProductionRelease() {
        // Release mode counts as production only when the environment is not staging.
        return DmmSdkSetting.DEVELOPMENT_MODE_RELEASE.equals(DmmSdk.getSettings().getDevelopmentMode()) && !isStaging();
    }

    /**
     * @return インストール後の初回起動の場合true
     */
    public static boolean isFirstBoot(Context context) {
        // Keys on the application context, so that calls made with different activities share one
        // answer.
        Context application = context.getApplicationContext();
        synchronized (FIRST_BOOT) {
            Boolean firstBoot = FIRST_BOOT.get(application);
            if (firstBoot == null) {
                SharedPreferences preferences = application.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                firstBoot = !preferences.getBoolean(PREF_BOOTED, false);
                // The flag is written at the first call, so only the map remembers that this
                // process began as a first boot; after a restart the answer is false.
                preferences.edit().putBoolean(PREF_BOOTED, true).apply();
                FIRST_BOOT.put(application, firstBoot);
            }
            return firstBoot;
        }
    }

    /**
     * @return 初回起動で広告SDKの初回起動イベントを送る場合true (エンドポイント取得の前に待つ)
     */
    public static boolean isWaitForFirstBoot(Context context) {
        // True only when all three hold: the first boot, a production release, and a configured
        // event ID.
        return isFirstBoot(context) && isProductionRelease() && DmmSdk.getSettings().isSetAiadEventId();
    }

    /**
     * @return テキストビューの文字列を、現在の幅で maxLines 行に収まるように where の位置で省略したもの
     */
    public static CharSequence multilineEllipsize(TextView view, int maxLines, TextUtils.TruncateAt where) {
        CharSequence text = view.getText();
        // The width available for text is the view width without its compound paddings.
        int width = view.getWidth() - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight();
        // A width of 0 or less means the view has not been laid out yet, so the text is returned
        // unchanged.
        if (width <= 0) {
            return text;
        }
        StaticLayout layout = new StaticLayout(text, view.getPaint(), width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        if (layout.getLineCount() <= maxLines) {
            return text;
        }
        // Gets the offset where the last allowed line starts. With maxLines 2 and text laid out on
        // 4 lines, the first line is kept as it is, and everything from the second line on is
        // ellipsized to fit one line of the width.
        int lastLine = layout.getLineStart(maxLines - 1);
        return TextUtils.concat(text.subSequence(0, lastLine),
                TextUtils.ellipsize(text.subSequence(lastLine, text.length()), view.getPaint(), width, where));
    }
}
