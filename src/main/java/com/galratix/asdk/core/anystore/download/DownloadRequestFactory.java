/*
 * Builds a DownloadRequest from an app's detail data, naming the file after the app id and placing
 * it in the app's download base directory.
 */
package com.galratix.asdk.core.anystore.download;

import android.content.Context;

import com.galratix.asdk.core.anystore.entity.GameApkDetailEntity;
import com.galratix.asdk.core.anystore.util.ApplicationNetGameUtil;

public final class DownloadRequestFactory {

	private DownloadRequestFactory() {}

	/**
	 * productId is never set here. contentId is the app id, under which ApplicationNetGameUtil
	 * looks a running download up.
	 */
	public static DownloadRequest makeDownloadRequest(final Context context,
			final String url,
			final GameApkDetailEntity.Data detailData, final String licenseUID,
			final boolean isAdult, final DownloadRequest.DownloadRequestListener listener,
            final boolean isOlg, final boolean isUpdExt) {
        String fileName = ApplicationNetGameUtil.getDownloadFileName(detailData.getAppId());
        String downloadDirPath = ApplicationNetGameUtil.getDownloadBaseDir(context);

		final DownloadRequest request = new DownloadRequest();
		request.setUrl(url);
        request.setAppId(detailData.getAppId());
        // contentId also gets the app id, so content-id lookups and the observer's fallback match
        // see the same value as appId.
        request.setContentId(detailData.getAppId());
		request.setTitle(detailData.getAppTitle());
		request.setFileName(fileName);
		request.setDownloadDirPath(downloadDirPath);
		request.setListener(listener);
		request.setLicenseUID(licenseUID);
        request.setAdult(isAdult);
		//%をパースする
		request.setAppUrl(String.format(detailData.getDownloadLogUrl(), ""));
        request.setOlg(isOlg);
        request.setUpdExt(isUpdExt);
		return request;
	}
}
