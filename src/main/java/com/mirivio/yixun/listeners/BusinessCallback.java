/*
 * Declares how a raw HTTP response becomes a result object.
 */
package com.mirivio.yixun.listeners;

import java.io.IOException;

import org.apache.http.HttpResponse;

public interface BusinessCallback
{
	public Object parseResponse(HttpResponse poResponse) throws IOException;
}
