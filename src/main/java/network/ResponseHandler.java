/*
 * Callback that turns a response stream and its error codes into a result.
 */
package network;

import java.io.InputStream;

import geolocation.client.ErrorCode;
import geolocation.client.ErrorCode2;

public interface ResponseHandler
{
	Object parse(InputStream responseStream, ErrorCode errorCode, ErrorCode2 errSubCode);
}
