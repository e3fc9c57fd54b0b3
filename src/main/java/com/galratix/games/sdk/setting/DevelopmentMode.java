/*
 * Whether the app runs in sandbox mode or as a release.
 */
package com.galratix.games.sdk.setting;

/**
 * 開発モード.
 */
public enum DevelopmentMode {
    SANDBOX,
    RELEASE
}
