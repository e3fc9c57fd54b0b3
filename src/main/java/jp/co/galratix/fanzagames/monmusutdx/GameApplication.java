package jp.co.galratix.fanzagames.monmusutdx;

import android.app.Application;

import com.galratix.asdk.api.DmmSdk;
import com.galratix.games.android.sdk.store.DmmGamesStoreSdk;

/**
 * The app: initializes both SDKs (asdk and the Store SDK) from its settings resource
 * (res/xml/dmm_asdk_configuration.xml) before any of its screens starts.
 */
public class GameApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        DmmSdk.initialize(this);
        DmmGamesStoreSdk.createInstance(this, R.xml.dmm_asdk_configuration);
    }
}
