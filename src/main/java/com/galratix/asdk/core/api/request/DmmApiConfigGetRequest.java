/*
 * Sends the Config.Get command and wraps the HTTP reply in DmmApiConfigGetResponse; params stay
 * empty unless a caller adds entries through getApiParameters. It differs from the base request
 * only in the sandbox address. Sandbox mode posts to portal-one's http sp/api/android path instead
 * of portal-two's env=sandbox path, and other modes use the same env=develop address as the base.
 */
package com.galratix.asdk.core.api.request;

import android.content.Context;
import android.net.Uri;

import com.galratix.asdk.api.DmmApi;
import com.galratix.asdk.api.DmmSdk;
import com.galratix.asdk.core.api.response.DmmApiConfigGetResponse;
import com.galratix.asdk.core.api.values.IHttpResponse;

import java.io.IOException;

/**
 * DMM APIの Config.Get リクエストを表します。
 */
@SuppressWarnings("unused")
public final class DmmApiConfigGetRequest extends DmmApiRequest<DmmApiConfigGetResponse> {
    /**
     * DmmApiConfigGetRequest クラスの新しいインスタンスを初期化します。
     *
     * @param dmmApi DMM APIインスタンス
     */
    public DmmApiConfigGetRequest(final DmmApi dmmApi) {
        super(dmmApi);
        // DMM APIのコマンドはサブクラスで設定します。
        setCommand("Config.Get");
    }

    /* 抽象メソッドの実装 */
    @Override
    protected DmmApiConfigGetResponse getDmmResponse(IHttpResponse res, Context context) throws IOException {
        return new DmmApiConfigGetResponse(this, res);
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
}
