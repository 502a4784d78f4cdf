/*
 * Base class for HTTP requests that report their results through java.util.Observable. post and
 * get start a RequestTask on AsyncTask's thread pool; its background step opens the connection
 * with openConnection and passes it to the subclass's parseResponse. onPostExecute then marks the
 * instance changed, notifies observers with the result and removes them, so observers added in the
 * constructor get one result, and later results on the same instance reach nobody unless observers
 * are added again.
 */
package network;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

/**
 * AsyncTask helper to connect with server .
 * 
 */
public abstract class HttpTask extends Observable
{
	/**
	 * Per-request settings: CT and RT are the connect and read timeouts in ms, where -1 keeps the
	 * connection default; IC sets caching; CMODE is passed to setChunkedStreamingMode; SF, when
	 * non-null, replaces the default TLS socket factory.
	 */
	public static final class RequestConfig
	{
		public int CT, RT;
		public boolean IC;
		public int CMODE;
		public SslSocketFactory SF;

		public RequestConfig()
		{
			RT = CT = -1;
			IC = false;
			CMODE = 0;
			SF = null;
		}

		/**
		 * Negative values are ignored and the current value is kept; returns this so calls can be
		 * chained.
		 */
		public final RequestConfig withConnectTimeout(int connectTimeout)
		{
			if (connectTimeout > -1)
				CT = connectTimeout;
			return this;
		}

		public final RequestConfig withReadTimeout(int readTimeout)
		{
			if (readTimeout > -1)
				RT = readTimeout;
			return this;
		}

		@Override
		public final String toString()
		{
			// The certificate entry is always printed as "null".
			return String.format("{SocketTimeout=%d, ConnectionTimeout=%d, IsUseCache=%s, Certificate=%s, SSLSocketFactory=%s}",	RT, CT, String.valueOf(IC), "null", "" + SF);
		}
	}

	/**
	 * Parse the response
	 * 
	 * @param connection
	 *            URL connection
	 * @param handler
	 *            the response handler
	 */
	public abstract Object parseResponse(HttpURLConnection connection, ResponseHandler handler);

	@SuppressLint
	("StaticFieldLeak")
	public final class RequestTask extends AsyncTask<Object, Void, Object>
	{
		@Override
		public final Object doInBackground(Object... params)
		{
			// The order must match the executeOnExecutor calls in post and get: URL, headers,
			// query (a String body or a Map of query parameters), method, config and handler.
			String action = (String) params[0];
			Map<String, String> headers = (Map<String, String>) params[1];
			Object query = params[2];
			String method = (String) params[3];
			RequestConfig requestConfig = (RequestConfig) params[4];
			ResponseHandler responseHandler = (ResponseHandler) params[5];

			HttpURLConnection connection = openConnection(action, headers, query, method, requestConfig);
			return parseResponse(connection, responseHandler);
		}

		@Override
		public final void onPostExecute(Object result)
		{
			super.onPostExecute(result);
			// notifyObservers does nothing unless setChanged was called first.
			markChanged(HttpTask.this);
			notifyObservers(result);
			deleteObservers();
		}
	}

	/**
	 * Create instance.
	 * 
	 * @param observer
	 *            Observer to notify result of connection the server is completed.
	 */
	public HttpTask(Observer observer)
	{
		super();
		// A null observer is skipped, so results reach only observers added later.
		if (observer != null)
			addObserver(observer);
	}

	public void post(String action, Map<String, String> headers, String query, RequestConfig requestConfig,
			ResponseHandler responseHandler)
	{
		// THREAD_POOL_EXECUTOR lets several requests run at the same time instead of one after
		// another.
		new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, action, headers, query, "POST",
				requestConfig, responseHandler);
	}

	

	public final void get(String action, Map<String, String> headers, Map<String, String> requestParams,
			RequestConfig requestConfig)
	{
		// The parameter map travels as the query, so openConnection appends it to the URL.
		new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, action, headers, requestParams, "GET",
				requestConfig, null);
	}
	

	/**
	 * Exposes Observable's protected setChanged for a given task.
	 */
	public static void markChanged(HttpTask task)
	{
		task.setChanged();
	}

	/**
	 * Open HTTP connection.
	 * 
	 * @param action
	 *            URL to make HTTP request
	 * @param headers
	 *            Request properties.
	 * @param query
	 *            Request query.
	 * @param method
	 *            Request method. GET/POST.
	 */
	public final HttpURLConnection openConnection(String action, Map<String, String> headers, Object query, String method,
			RequestConfig requestConfig)
	{
		HttpURLConnection connection = null;
		try
		{
			// Any exception is printed and swallowed; the method then returns whatever connection
			// was assigned before the failure, possibly null.
			Uri uri = Uri.parse(action);

			String postData = null;
			if (query instanceof String)
				postData = (String) query;
			else if ((query instanceof Map<?, ?>) && !((Map<String, String>) query).isEmpty())
			{
				Uri.Builder builder = new Uri.Builder();
				for (Map.Entry<String, String> pair : ((Map<String, String>) query).entrySet())
					builder.appendQueryParameter(pair.getKey(), pair.getValue());
				action += (uri.getQuery() == null ? "?" : "&") + builder.build().getEncodedQuery();
			}

			URL url = new URL(action);

			// The scheme comes from the URI parsed before the query was appended. Only http and
			// https create a connection; any other scheme leaves it null, and the next call on it
			// throws into the catch below.
			String scheme = uri.getScheme();
			if (scheme.equals("http"))
				connection = (HttpURLConnection) url.openConnection();
			else if (scheme.equals("https"))
			{
				HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
				// The hostname must match the certificate's names under strict matching rules.
				conn.setHostnameVerifier(new StrictHostnameVerifier());
				SSLSocketFactory socketFactory = requestConfig == null ?
						(SSLSocketFactory) SSLSocketFactory.getDefault() :
						requestConfig.SF != null ? requestConfig.SF : (SSLSocketFactory) SSLSocketFactory.getDefault();

				conn.setSSLSocketFactory(socketFactory);
				connection = conn;
			}

			// Without a config, caching is off and the timeouts keep the connection defaults.
			if (requestConfig == null)
				connection.setUseCaches(false);
			else
			{
				connection.setUseCaches(requestConfig.IC);
				connection.setChunkedStreamingMode(requestConfig.CMODE);
				// -1 is the constructor's marker for leaving a timeout unset.
				if (requestConfig.RT != -1)
					connection.setReadTimeout(requestConfig.RT);
				if (requestConfig.CT != -1)
					connection.setConnectTimeout(requestConfig.CT);
			}

			connection.setRequestMethod(method);
			// Asks the server to close the connection after the response instead of keeping it
			// alive.
			connection.setRequestProperty("connection", "close");
			connection.setRequestProperty("Accept-Charset", "UTF-8");

			// Caller headers are set after the defaults, so they override the same keys, such as
			// Accept-Charset.
			if (headers != null)
			{
				for (Map.Entry<String, String> header : headers.entrySet())
					connection.setRequestProperty(header.getKey(), header.getValue());
			}

			if (postData != null)
			{
				// setDoOutput must come before getOutputStream; the body is written as UTF-8, and
				// opening the output stream starts the request.
				connection.setDoOutput(true);
				OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
				try
				{
					out.write(postData);
					out.flush();
				}
				finally
				{
					out.close();
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return connection;
	}

	/**
	 * RequestConfig.SF accepts only subclasses of this type.
	 */
	public static abstract class SslSocketFactory extends javax.net.ssl.SSLSocketFactory
	{
	}
}
