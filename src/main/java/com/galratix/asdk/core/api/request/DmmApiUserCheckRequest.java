package com.galratix.asdk.core.api.request;

import android.content.Context;
import android.net.Uri;

import com.galratix.asdk.api.DmmApi;
import com.galratix.asdk.api.DmmSdk;
import com.galratix.asdk.core.api.response.DmmApiUserCheckResponse;
import com.galratix.asdk.core.api.values.IHttpResponse;

import java.io.IOException;

/**
 * DMM APIの User.Check リクエストを表します。
 */
@SuppressWarnings("unused")
public final class DmmApiUserCheckRequest extends DmmApiRequest<DmmApiUserCheckResponse> {
    /** ユーザーの exploit_id */
    private String exploitId;

    /**
     * DmmApiUserCheckRequest クラスの新しいインスタンスを初期化します。
     *
     * @param dmmApi  DMM APIインスタンス
     */
    public DmmApiUserCheckRequest(final DmmApi dmmApi) {
        // exploitId stays null until setExploitId is called.
        super(dmmApi);
        // DMM APIのコマンドはサブクラスで設定します。
        setCommand("User.Check");
    }

    /**
     * DmmApiUserCheckRequest クラスの新しいインスタンスを初期化します。
     *
     * @param dmmApi  DMM APIインスタンス
     * @param exploitId  User.Check で使用する exploit_id
     */
    public DmmApiUserCheckRequest(final DmmApi dmmApi, final String exploitId) {
        super(dmmApi);
        // DMM APIのコマンドはサブクラスで設定します。
        setCommand("User.Check");
        this.exploitId = exploitId;
    }

    /* 抽象メソッドの実装 */
    @Override
    protected DmmApiUserCheckResponse getDmmResponse(IHttpResponse res, Context context) throws IOException {
        return new DmmApiUserCheckResponse(this, res);
    }

    /**
     * User.Check で使用する exploit_id を取得します。
     *
     * @return exploitId
     */
    public String getExploitId() {
        return exploitId;
    }

    /**
     * ユーザーの exploit_id を設定します。
     *
     * @param exploitId exploit_id
     */
    public void setExploitId(final String exploitId) {
        this.exploitId = exploitId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getJson() {
        // Put on every call and overwrites the previous value; an unset id is sent as a null
        // entry.
        getApiParameters().put("exploit_id", exploitId);
        return super.getJson();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Uri.Builder getBaseUri() {
        // Same routing as Config.Get. The sandbox mode uses its own host, and any other mode, null
        // included, goes to env=develop.
        return "sandbox".equals(DmmSdk.getSettings().getDevelopmentMode())
                ? Uri.parse("http://sandbox.portal-one.example/sp/api/android/").buildUpon()
                : Uri.parse("https://www.portal-two.example/service/freegame/-/app/=/env=develop/").buildUpon();
    }

}
