/*
 * Forwards a launch to the Unity player activity, named by class string, with the extras that
 * started this activity. It then finishes itself, so going back does not return here.
 */
package com.galratix.asdk.unity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Unityビルドのログイン後の画面: Unityのプレイヤー画面を起動して終了します。
 */
public class UnityPlayerProxyActivity extends Activity {

    static final String UNITY_PLAYER_ACTIVITY = "com.unity3d.player.UnityPlayerActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent().setClassName(this, UNITY_PLAYER_ACTIVITY);
        if (getIntent().getExtras() != null) {
            // Copies every incoming extra, so the player gets what the login flow passed here.
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        // Finishing right after startActivity takes this activity out of the back stack.
        finish();
    }
}
