/*
 * Which server environment the SDK connects to.
 */
package com.galratix.games.sdk.setting;

/**
 * 接続先の環境.
 */
public enum Environment {
    PRODUCTION,
    STAGING,
    DEVELOPMENT
}
