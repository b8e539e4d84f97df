/*
 * Callback that turns a response body stream into a typed result for processRequest.
 */
package com.jalvito.hoot.api.impl;

import java.io.InputStream;

public interface ResponseParsingDelegator<T> {

	public T parseResponse(InputStream content);

}
