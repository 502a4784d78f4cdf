/*
 * Sends error reports, attestations and configuration requests over HTTP, and turns HTTP status
 * codes and exceptions into a main error code and a sub-code. When a Context is set, post and
 * sendRequest first check for an active network and answer with a network-error JSON string if
 * there is none. post runs asynchronously and hands its result to observers, while sendRequest
 * runs the whole exchange on the calling thread and returns the parsed result. parseResponse reads
 * the body only for status codes below 400, passes it to a ResponseHandler or reads it to a
 * String, and then closes the stream and disconnects.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import app.identity.DeviceIdentity;
import geolocation.client.ErrorCode;
import geolocation.client.ErrorCode2;
import ssl.SocketFactories;
import app.location.report.GeoLogger;
import app.location.report.StreamUtils;

public final class ApiClient extends HttpTask
{
	/**
	 * When null, the connectivity checks in post and sendRequest are skipped and requests go out
	 * directly.
	 */
	public Context context;
	
	@Override
	public final Object parseResponse(HttpURLConnection connection, ResponseHandler handler)
	{
		// Both codes stay NONE only when the status is 200 or 201 and a body stream was obtained.
		ErrorCode err1 = ErrorCode.NONE;
		ErrorCode2 err2 = ErrorCode2.NONE;

		InputStream responseStream = null;
		if (connection != null)
		{
			try
			{
				int responseCode = connection.getResponseCode();
				// Codes of 400 and above leave responseStream null, so error bodies are never
				// read; for example, a 404 reaches the handler with a null stream,
				// SERVER_COMMUNICATION and INVALID_URL.
				if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST)
					responseStream = connection.getInputStream(); 
				// Because && binds tighter than ||, this is true when the status is neither 200
				// nor 201, or when no stream exists; a 204 opens a stream but is still flagged.
				if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_CREATED || responseStream == null)
				{
					GeoLogger.logError("Server response error code '" + responseCode + "'"); //$NON-NLS-1$ //$NON-NLS-2$
					if (responseStream == null)
						GeoLogger.logError("Server responds no data"); //$NON-NLS-1$
					if (responseCode == HttpURLConnection.HTTP_NOT_FOUND)
					{
						err2 = ErrorCode2.INVALID_URL;
					}
					err1 = ErrorCode.SERVER_COMMUNICATION;
				}
			}
			catch (Exception ex)
			{
				GeoLogger.logInfo(ex.getMessage());
				// Only timeouts and handshake failures get a specific sub-code; any other
				// exception leaves the sub-code NONE while the main code becomes
				// SERVER_COMMUNICATION.
				if (ex instanceof java.net.SocketTimeoutException)
					err2 = ErrorCode2.SERVER_NOT_RESPONDING;
				else if (ex instanceof javax.net.ssl.SSLHandshakeException)
					err2 = ErrorCode2.INVALID_CERT;
				err1 = ErrorCode.SERVER_COMMUNICATION;
			}
		}
		else
		{
			// openConnection returns null when it fails before any connection object is assigned.
			err1 = ErrorCode.SERVER_COMMUNICATION;
			err2 = ErrorCode2.CANNOT_ESTABLISH_CONNECTION;
			GeoLogger.logError("An exception occurred while creating HttpUrlConnection.");
		}
		
		Object response = null;
		try
		{
			// The handler is called on errors too, with a null stream, so it must check the codes;
			// without a handler, a readable body is returned as a String, and otherwise null is
			// returned.
			if (handler != null)
				response = handler.parse(responseStream, err1, err2);
			else if (responseStream != null)
				response = StreamUtils.readToString(responseStream);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The stream is closed here after the handler returns, so a handler must finish
			// reading inside parse and not keep the stream.
			try
			{
				if (responseStream != null)
					responseStream.close();
				if (connection != null)
					connection.disconnect();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return response;
	}
	
	/**
	 * Builds a JSON error report and posts it synchronously; the result is the response body
	 * String, null, or the network-error JSON when no network is active. logs must be non-null
	 * because it is iterated.
	 */
	public final Object reportError(String reportUrl, String deviceId,
			String user, String key, String solution, String device_creation_date,
			String configHost, String engineHost, String errorCode,
			String serverErrorCode, String serverErrorType,
			String serverErrorMessage, String serverRetryTime, String uuid,
			String[] logs)
	{
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json;charset=UTF-8");

		JSONStringer json = new JSONStringer();
		try
		{
			json.object();
			json.key("UUID").value(deviceId);
			json.key("seq").value(uuid);
			json.key("created_date").value(device_creation_date);
			json.key("error_code").value(errorCode);
			json.key("server_error_code").value(serverErrorCode);
			json.key("error_sub_category").value(serverErrorType);
			// The placeholder markers for message and retry time are sent as "NA".
			json.key("error_msg").value("ERROR_MSG_N_A".equals(serverErrorMessage) ? "NA" : serverErrorMessage);
			json.key("retry").value("RETRY_N_A".equals(serverRetryTime) ? "NA" : serverRetryTime);
			json.key("username").value(user);
			json.key("akey").value(key);
			json.key("solution").value(solution);
			json.key("device_id").value(DeviceIdentity.getDeviceId());
			// Missing hosts are sent as "NA" rather than as JSON null.
			json.key("engine_host").value(engineHost != null ? engineHost : "NA"); 
			json.key("configuration_host").value(configHost != null ? configHost : "NA");
			json.key("log").array();
			for (String log : logs)
				json.value(log);
			json.endArray();
			json.endObject();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		RequestConfig requestConfig = new RequestConfig();
		// Both timeouts are 30000 ms; the read timeout copies the connect timeout.
		requestConfig.CT  = 30000;
		requestConfig.RT = requestConfig.CT;
		
		return sendRequest(reportUrl, headers, json.toString(), requestConfig);
	}
	
	/**
	 * Produces {"code": NETWORK_CONNECTION.code} and re-serialises it through JSONObject; it
	 * returns null only if building the JSON throws.
	 */
	public final String networkErrorResponse()
	{
		JSONStringer result = new JSONStringer();
		try
		{
			result.object().key("code").value(ErrorCode.NETWORK_CONNECTION.code).endObject();
			return new JSONObject(result.toString()).toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Posts an XML body asynchronously; the handler's result reaches the observers. A negative
	 * timeout keeps the -1 defaults, so the connection's own timeouts apply.
	 */
	public final void fetchConfiguration(ResponseHandler responseHandler, String url, int timeout, String soap)
	{
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/xml;charset=UTF-8");
        HttpTask.RequestConfig requestConfig = new HttpTask.RequestConfig();
        if (timeout > -1) 
        {
            requestConfig.CT = timeout;
        }
        if (timeout > -1) 
        {
            requestConfig.RT = timeout;
        }
        try
        {
        	requestConfig.SF = new SocketFactories.TlsSocketFactory();
        } 
        catch (Exception e)
        {
            // On failure SF stays null, and openConnection then falls back to the default
            // SSLSocketFactory.
            GeoLogger.logThrowable(e, "Can not set SSLSocketFactory for Configuration Services. Details: {0}", e.getMessage()); //$NON-NLS-1$
        }

        post(url, headers, soap, requestConfig, responseHandler);
	}
	
	/**
	 * Wraps the attestation as {"signedAttestation": ...} and posts it synchronously with 30000 ms
	 * timeouts.
	 */
	public final Object sendAttestation(String url, String attestation)
	{
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		
		JSONObject json = new JSONObject();
		try {json.put("signedAttestation", attestation);} catch (JSONException ex) {}
		
		RequestConfig requestConfig = new RequestConfig();
		requestConfig.CT  = 30000;
		requestConfig.RT = requestConfig.CT;
		
		return sendRequest(url, headers, json.toString(), requestConfig);
	}
	
	public ApiClient(Context context, Observer observer)
	{
		super(observer);
		this.context = context;
	}
	
	public ApiClient(Observer observer)
	{
		super(observer);
		this.context = null;
	}
	
	/**
	 * With no active network, observers get the network-error JSON at once on the calling thread
	 * and are removed, and no request task is started.
	 */
	@Override
	public final void post(String action, Map<String, String> headers, String query,
			RequestConfig requestConfig, ResponseHandler responseHandler)
	{
		if (context != null)
		{
			ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = conMan.getActiveNetworkInfo();
			if (netInfo == null)
			{
				setChanged();
				notifyObservers(networkErrorResponse());
				deleteObservers();
				return;
			}
		}
		
		super.post(action, headers, query, requestConfig, responseHandler);
	}
	
	/**
	 * Unlike post, this blocks the calling thread for the connect, write and read steps.
	 */
	public final Object sendRequest(String url, Map<String, String> headers, String query,
			RequestConfig requestConfig)
	{
		if (context != null)
		{
			ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = conMan.getActiveNetworkInfo();
			if (netInfo == null)
				return networkErrorResponse();
		}

		// A null handler makes parseResponse return the body as a String, or null on error.
		HttpURLConnection connection = openConnection(url, headers, query, "POST", requestConfig);
		return parseResponse(connection, null);
	}
}
