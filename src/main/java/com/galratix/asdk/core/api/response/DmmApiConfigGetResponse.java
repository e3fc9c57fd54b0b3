/*
 * Parses the result object of a Config.Get reply into the private Result holder in one Gson pass,
 * then exposes its parts through getters. DmmApiResponse calls loadResult only when result is a
 * JSON object. Otherwise the result field stays null, and every getter then throws
 * NullPointerException.
 */
package com.galratix.asdk.core.api.response;

import com.galratix.asdk.core.MaintenanceConfig;
import com.galratix.asdk.core.PortalAppEndpointConfig;
import com.galratix.asdk.core.SocialApiEndpointConfig;
import com.galratix.asdk.core.WebViewEndpointConfig;
import com.galratix.asdk.core.WebViewTitleConfig;
import com.galratix.asdk.core.api.request.DmmApiConfigGetRequest;
import com.galratix.asdk.core.api.values.IHttpResponse;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;

/**
 * Config.Get のレスポンス。result は
 * {"is_adult":…,"is_maintenance":…,"maintenance":{"message":…},"webview":{…},"titles":{…},
 * "social_api":{"scheme","host","endpoint"},"portal_app":{"rule","community"}}。
 */
public class DmmApiConfigGetResponse extends DmmApiResponse<DmmApiConfigGetRequest> {

    /**
     * Has no initializer: loadResult sets it during the super constructor, and an initializer
     * would run afterwards and overwrite it.
     */
    private Result result;

    public DmmApiConfigGetResponse(DmmApiConfigGetRequest request, IHttpResponse response) throws IOException {
        super(request, response);
    }

    @Override
    protected void loadResult(JsonObject json) {
        // Gson matches keys by field name or @SerializedName, ignores unknown keys, and leaves
        // missing ones null or false.
        result = GSON.fromJson(json, Result.class);
    }

    public boolean isAdult() {
        // Returns false when is_adult was absent from the result.
        return result.adult;
    }

    public boolean isMente() {
        return result.mente;
    }

    public MaintenanceConfig getMaintenanceConfig() {
        return result.maintenance;
    }

    public WebViewEndpointConfig getWebViewEndpoints() {
        return result.webView;
    }

    public WebViewTitleConfig getWebViewTitle() {
        return result.titles;
    }

    public SocialApiEndpointConfig getSocialApiEndpoints() {
        return result.socialApi;
    }

    public PortalAppEndpointConfig getPortalAppEndpoints() {
        return result.portalApp;
    }

    private static class Result {
        @SerializedName("is_adult")
        boolean adult;
        @SerializedName("is_maintenance")
        boolean mente;
        MaintenanceConfig maintenance;
        @SerializedName("webview")
        WebViewEndpointConfig webView;
        WebViewTitleConfig titles;
        @SerializedName("social_api")
        SocialApiEndpointConfig socialApi;
        @SerializedName("portal_app")
        PortalAppEndpointConfig portalApp;
    }
}
