package com.galratix.asdk.core;

/**
 * Config.Get のポータルのページ。
 */
public class PortalAppEndpointConfig {

    private String rule;
    private String community;

    /**
     * @return 利用規約のURL
     */
    public String getRule() {
        return rule;
    }

    /**
     * @return コミュニティのURL (null / 空: コミュニティなし)
     */
    public String getCommunity() {
        return community;
    }
}
