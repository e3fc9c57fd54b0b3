package com.galratix.android.lib.coresdk.network.appadmin;

import android.content.Context;

import com.galratix.android.lib.coresdk.R;
import com.galratix.android.lib.coresdk.constant.ConfigProperty;
import com.galratix.android.lib.coresdk.network.BaseApi;
import com.galratix.android.lib.coresdk.network.appadmin.model.BaseModel;

/**
 * Base class for AppAdmin API.
 *
 */
public abstract class BaseAppAdminApi<T extends BaseModel> extends BaseApi<AppAdminCallback<T>> {

	/** Application ID for the AppAdmin API. */
	protected String appId;

	/** AppAdmin API for extraction keys. */
	protected String apiKey;

	/**
	 * Constructor.
	 * @param context current application context
	 */
	public BaseAppAdminApi(Context context) {
		super(context);
		// Both values are read once at construction; later changes come only through the setters.
		appId = ConfigProperty.APP_ADMIN_ID.getValue(context);
		apiKey = ConfigProperty.APP_ADMIN_KEY.getValue(context);
	}

	/**
	 * Get the URL of the request destination.
	 * @param resourceId for the object you want to create requests
	 * @return the target URL
	 */
	protected String getUrl(int resourceId) {
		// The base path and the resource string are joined with no separator, so any slash must
		// already be in one of the two strings.
		String resPath = context.getResources().getString(R.string.url_app_admin);
		return resPath + context.getResources().getString(resourceId);
	}

	/**
	 * Get the domain of the AppAdmin API.
	 * @return the domain
	 */
	protected String getDomain() {
		return context.getResources().getString(R.string.domain_app_admin);
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
}
