package com.galratix.asdk.core;

/**
 * Config.Get のメンテナンス情報。
 */
public class MaintenanceConfig {

    private String message;

    /**
     * @return メンテナンス中の文言 (null / 空: 既定の文言)
     */
    public String getMessage() {
        return message;
    }
}
