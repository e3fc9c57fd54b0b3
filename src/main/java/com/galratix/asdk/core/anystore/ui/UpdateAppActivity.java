/*
 * Sends the user to the store's download page for this app when a store is present, and otherwise
 * shows a static update layout. With a store, the app id from the settings is parsed as an int and
 * placed, with a domain suffix, into FORMAT_DOWNLOAD_URL_ON_STORE; the adult flag picks "co.jp",
 * otherwise "com". The page opens as a new task and this activity finishes at once, which
 * DmmMainActivity receives as its REQUEST_CODE_UPDATE result.
 */
package com.galratix.asdk.core.anystore.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.galratix.asdk.R;
import com.galratix.asdk.api.DmmSdk;
import com.galratix.asdk.api.DmmSdkSetting;

public class UpdateAppActivity extends FragmentActivity {

    private final String FORMAT_DOWNLOAD_URL_ON_STORE = "http://www.dmm.%s/app/-/appstore/download?action=detail&content_id=%d&is_digital=0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DmmSdk.hasStore()) {
            DmmSdkSetting setting = DmmSdk.getSettings();
            // Integer.parseInt throws NumberFormatException when the app id is not a decimal
            // integer.
            int appId = Integer.parseInt(setting.getAppId());
            Uri downloadUrl;
            if (setting.isAdult()) {
                downloadUrl = Uri.parse(
                        String.format(FORMAT_DOWNLOAD_URL_ON_STORE, "co.jp", appId));
            } else {
                downloadUrl = Uri.parse(
                        String.format(FORMAT_DOWNLOAD_URL_ON_STORE, "com", appId));
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, downloadUrl);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else {
            setContentView(R.layout.activity_update_app);
        }

    }

}
