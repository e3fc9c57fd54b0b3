/*
 * Builds the helper that starts the login screen and reads its result, choosing between the
 * sandbox screen and the portal screen by development mode. getAuthStartIntent makes the intent.
 * After the activity returns, checkError reads a non-OK result and handleActivityResult reads an
 * OK one. The ids come either from the sandbox's stored user info or from the result extras, and
 * Auth supplies the open ID and the token. Both ids must be non-empty, or the read throws.
 */
package com.galratix.games.android.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galratix.android.lib.auth.Auth;
import com.galratix.asdk.R;
import com.galratix.asdk.core.anystore.auth.activity.DmmGameAuthenticationActivity;
import com.galratix.asdk.core.sandbox.DmmSandboxAuthenticationActivity;
import com.galratix.asdk.core.sandbox.entity.SandboxUserInfo;
import com.galratix.games.sdk.setting.DevelopmentMode;
import com.galratix.games.sdk.setting.DmmGamesSdkSetting;
import com.galratix.games.util.StringUtil;

/**
 * ログインは従来のSDKの画面で行います (サンドボックス: DmmSandboxAuthenticationActivity、
 * それ以外: ポータルの DmmGameAuthenticationActivity).
 */
public final class DmmGamesAndroidAuthIntentFactory {

    /**
     * Extra keys and message values that the login activities put in their result intent.
     */
    private static final String EXTRA_EXPLOIT_ID = "exploitIdFromPortalApp";
    private static final String EXTRA_SECURE_ID = "secureIdFromPortalApp";
    private static final String EXTRA_ERROR = "loginErrorMessageFromPortalApp";
    private static final String CANCELLED = "CANCELD_LOGIN";
    private static final String FAILED = "LOGIN_FAILED";

    private DmmGamesAndroidAuthIntentFactory() {
    }

    public static DmmGamesAndroidAuthIntentHelper getIntentHelper(Context appContext, DmmGamesSdkSetting settings) {
        // A new helper is made on each call, and it keeps only the sandbox flag decided here.
        return new Helper(settings.getDevelopmentMode() == DevelopmentMode.SANDBOX);
    }

    private static final class Helper implements DmmGamesAndroidAuthIntentHelper {
        private final boolean sandbox;

        Helper(boolean sandbox) {
            this.sandbox = sandbox;
        }

        @Override
        public Intent getAuthStartIntent(Activity activity, boolean isGeneral) {
            if (!sandbox) {
                // The portal screen needs no extras; the sandbox screen is started as ACTION_SEND
                // with a flag asking it to return its result to the caller.
                return new Intent(activity, DmmGameAuthenticationActivity.class);
            }
            return new Intent(activity, DmmSandboxAuthenticationActivity.class)
                    .setAction(Intent.ACTION_SEND)
                    .putExtra("loginActivityRefererUserOnResult", true);
        }

        @Override
        public DmmGamesAndroidAuthError checkError(Activity activity, int resultCode, Intent data) {
            // A missing intent or a missing message yields null, which callers treat like a user
            // cancel.
            String message = data == null ? null : data.getStringExtra(EXTRA_ERROR);
            if (message == null || CANCELLED.equals(message)) {
                return null;
            }
            // the portal's session issue failed (network, server): it may pass another time
            boolean portalFailure = FAILED.equals(message);
            // A message of LOGIN_FAILED becomes the localized SDK error with retry true; any other
            // message, such as a server text, is shown as it is with retry false.
            return new DmmGamesAndroidAuthError(portalFailure ? activity.getString(R.string.login_sdk_error) : message,
                    portalFailure);
        }

        @Override
        public DmmGamesAndroidAuthData handleActivityResult(Activity activity, int resultCode, Intent data)
                throws DmmGamesAndroidAuthFailedException {
            if (sandbox) {
                // the sandbox login keeps its ids on the device; there is no portal account
                SandboxUserInfo user = new SandboxUserInfo(activity);
                return checked(user.getUniqueId(), user.getSecureId(), "", "");
            }
            // For the portal, the two ids come from the result extras, while the open ID and the
            // access token come from Auth's stored state for the activity.
            return checked(data == null ? null : data.getStringExtra(EXTRA_EXPLOIT_ID),
                    data == null ? null : data.getStringExtra(EXTRA_SECURE_ID),
                    Auth.getUserId(activity), Auth.getAccessToken(activity));
        }

        private static DmmGamesAndroidAuthData checked(String uniqueId, String secureId, String openId, String accessToken)
                throws DmmGamesAndroidAuthFailedException {
            // Only the two ids are checked, so the sandbox's empty open ID and token still pass.
            if (StringUtil.isEmpty(uniqueId) || StringUtil.isEmpty(secureId)) {
                throw new DmmGamesAndroidAuthFailedException("no login in the result");
            }
            return new DmmGamesAndroidAuthData(uniqueId, secureId, openId, accessToken);
        }
    }
}
