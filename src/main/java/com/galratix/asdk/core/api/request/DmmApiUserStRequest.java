/*
 * Builds the User.St command, whose params carry exploit_id and app_id, and wraps the reply in
 * DmmApiUserStResponse. The ids are copied into the shared parameter map only when getJson runs,
 * so the setters must be called before the body is built; an unset id is put as null. Sandbox mode
 * posts to portal-one's http sp/api/android path, and other modes post to portal-two's env=develop
 * path.
 */
package com.galratix.asdk.core.api.request;

import android.content.Context;
import android.net.Uri;

import com.galratix.asdk.api.DmmApi;
import com.galratix.asdk.api.DmmSdk;
import com.galratix.asdk.core.api.response.DmmApiUserStResponse;
import com.galratix.asdk.core.api.values.IHttpResponse;

import java.io.IOException;

public class DmmApiUserStRequest extends DmmApiRequest<DmmApiUserStResponse > {

    private String appId;
    private String exploitId;


    /**
     * DmmApiUserStRequest クラスの新しいインスタンスを初期化します。
     *
     * @param dmmApi 送信元の DMM API インスタンス
     */
    public DmmApiUserStRequest(DmmApi dmmApi) {
        super(dmmApi);
        setCommand("User.St");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getJson() {
        // put replaces an earlier value for the key, so calling getJson again after changing an id
        // sends the new id, not both.
        getApiParameters().put("exploit_id",exploitId);
        getApiParameters().put("app_id",appId);
        return super.getJson();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Uri.Builder getBaseUri() {
        return "sandbox".equals(DmmSdk.getSettings().getDevelopmentMode())
                ? Uri.parse("http://sandbox.portal-one.example/sp/api/android/").buildUpon()
                : Uri.parse("https://www.portal-two.example/service/freegame/-/app/=/env=develop/").buildUpon();
    }

    @Override
    protected DmmApiUserStResponse getDmmResponse(IHttpResponse res, Context context) throws IOException {
        return new DmmApiUserStResponse(this, res);
    }



    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getExploitId() {
        return exploitId;
    }

    public void setExploitId(String userStExploitId) {
        this.exploitId = userStExploitId;
    }
}
