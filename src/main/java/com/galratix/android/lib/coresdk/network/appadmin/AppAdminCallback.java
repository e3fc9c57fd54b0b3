package com.galratix.android.lib.coresdk.network.appadmin;

import com.galratix.android.lib.coresdk.network.HttpCallback;
import com.galratix.android.lib.coresdk.network.HttpResponse;
import com.galratix.android.lib.coresdk.network.appadmin.model.BaseModel;
import com.galratix.android.lib.coresdk.parser.JsonParser;

/**
 * Callback class for AppAdmin API.
 *
 */
public abstract class AppAdminCallback<T extends BaseModel> extends HttpCallback {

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
	public AppAdminCallback(T... models) {
		// The varargs array is built with the caller's type argument, so its component type
		// recovers the model class despite erasure. For example, new AppAdminCallback<Foo>() {...}
		// yields Foo.class even with no arguments.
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
	public final void onResponse(HttpResponse response) {
		try {
			// A non-success HTTP response skips the body entirely, so onOK and onNG only ever
			// receive parsed models.
			if(!response.isSuccess()) {
				onFailure();
				return;
			}
			String data = new String(response.getBody());
			T responseData = new JsonParser().parse(data, clazz);
			// Comparing from the constant side sends a missing result field to onNG instead of
			// throwing.
			if(AppAdminConst.RESULT_OK.equals(responseData.result)) {
				onOK(responseData);
			} else {
				onNG(responseData);
			}
		} catch(Exception e) {
			// Parse failures, a null body and exceptions thrown by onOK, onNG or onFailure all end
			// here, since they run inside the try.
			onError(e);
		}
	}

	/**
	 * Make processing when access fails.
	 */
	public abstract void onFailure();

	/**
	 * BaseModel successful processing in the case of the return.
	 */
	public abstract void onOK(T model);

	/**
	 * Processed when the business logic error returns.
	 */
	public abstract void onNG(BaseModel model);
}
