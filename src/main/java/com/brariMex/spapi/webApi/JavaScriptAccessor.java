/*
 * Lets callers fire named page events with optional JavaScript object parameters.
 */
package com.brariMex.spapi.webApi;

import com.brariMex.spapi.webApi.util.js.JSObject;

public interface JavaScriptAccessor
{
	void triggerEvent(String eventName, JSObject... eventParams);
}
