/*
 * Reports the success or failure of an update, each with an untyped result object.
 */
package com.calnera.api.update;

public interface UpdateCallback {
	
	void onSuccess(Object result);
	
	void onFailure(Object result);

}
