/*
 * Callback that receives the response body string once a request finishes.
 */
package com.selsarex.inapppay.util;

public interface DoObserve {
	public void update(String result);
}
