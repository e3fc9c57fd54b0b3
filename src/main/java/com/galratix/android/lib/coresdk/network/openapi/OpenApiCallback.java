package com.galratix.android.lib.coresdk.network.openapi;

import com.galratix.android.lib.coresdk.network.HttpCallback;
import com.galratix.android.lib.coresdk.network.HttpResponse;
import com.galratix.android.lib.coresdk.network.openapi.constant.ErrorMessage;
import com.galratix.android.lib.coresdk.network.openapi.constant.OpenApiConst;
import com.galratix.android.lib.coresdk.network.openapi.model.BaseModel;
import com.galratix.android.lib.coresdk.network.openapi.model.ErrorModel;
import com.galratix.android.lib.coresdk.parser.JsonParser;
import com.galratix.android.lib.coresdk.utility.StringUtil;

/**
 * Callback class for OpenAPI.
 *
 */
public abstract class OpenApiCallback<T extends BaseModel> extends HttpCallback {

	/** Instance of Class for JSON deserialization. */
	private Class<T> clazz;

	/**
	 * Store the model's instance for the constructor argument.
	 * It becomes necessary to pass the model's array using the highest
	 * parent class to tell the detailed model class from the java source code.
	 * This is the implementation's defect caused by Java's erasure design
	 * specification.
	 * @param models composition of the above described model's instance
	 */
	@SuppressWarnings("unchecked")
	public OpenApiCallback(T... models) {
		// The model class is taken from the varargs array's component type, as in
		// AppAdminCallback.
		clazz = (Class<T>)models.getClass().getComponentType();
	}

	/* (非 Javadoc)
	 * @see com.galratix.android.lib.coresdk.network.HttpCallback#onStart()
	 */
	@Override
	public void onStart() {
	}

	/**
	 * Callback from the response of the server access.
	 *
	 * Please restore it to the model by this method at an error or successful
	 * case handle processing to perform.
	 */
	@Override
	public void onResponse(HttpResponse response) {
		try {
			// The body is read before the status check because a failure is parsed from this same
			// text.
			String data = new String(response.getBody());
			JsonParser parser = new JsonParser();
			T responseData = parser.parse(data, clazz);
			// Success requires both HTTP success and a header result code of 0. A missing header
			// throws and ends in onError.
			if (response.isSuccess() && responseData.header.resultCode == OpenApiConst.RESPONSE_CODE_SUCCESS) {
				onSuccess(responseData);
			} else {
				// The failure shape differs from T, so the same text is parsed again as
				// ErrorModel.
				ErrorModel error = parser.parse(data, ErrorModel.class);
				compensateReason(error);
				onFailure(error);
			}
		} catch (Exception e) {
			// Exceptions thrown by onSuccess or onFailure also land here, since they run inside
			// the try.
			onError(e);
		}
	}

	/**
	 * Make a supplement of the reason description (see {@link ErrorMessage}).
	 */
	private void compensateReason(ErrorModel errorModel) {
		// A reason already sent by the server is never overwritten. Null input or an unknown code
		// leaves the model unchanged.
		if(errorModel == null || errorModel.body == null) {
			return;
		}
		if(!StringUtil.isEmpty(errorModel.body.reason)) {
			return;
		}
		ErrorMessage errorMessage = ErrorMessage.getErrorMessage(errorModel.body.code);
		if(errorMessage == null) {
			return;
		}
		errorModel.body.reason = errorMessage.getReason();
	}

	/**
	 * OpenAPI When the return is erroneous.
	 *
	 * @param errorModel error information
	 */
	public abstract void onFailure(ErrorModel errorModel);

	/**
	 * OpenAPI return a success of the case.
	 * @param bindData data associated with the success object
	 */
	public abstract void onSuccess(T bindData);
}
