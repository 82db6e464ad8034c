// A small working replacement of xUtils 2's HTTP part: sends a request with java.net.HttpURLConnection
// on a background thread and reports the reply body or the failure on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HttpUtils {
	private static final int TIMEOUT_MS = 15000;

	/** One pool for all requests and image loads. */
	static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "xutils-http");
			t.setDaemon(true);
			return t;
		}
	});

	/** POST sends the params as a UTF-8 form body (none when params is null); GET sends no body. */
	public void send(HttpMethod method, final String url, RequestParams params,
			final RequestCallBack<String> callBack) {
		final String methodName = method.name();
		final String body = method == HttpMethod.GET ? null : params == null ? "" : params.toFormBody();
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final String result = new String(load(methodName, url, body), "UTF-8");
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onSuccess(new ResponseInfo<String>(result));
						}
					});
				} catch (final IOException e) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(new HttpException(e.getMessage(), e), e.getMessage());
						}
					});
				}
			}
		});
	}

	/** Runs one request on the calling thread; a non-2xx status is an IOException. */
	static byte[] load(String method, String url, String formBody) throws IOException {
		// The proxy that the JVM's settings name is used alone: a refused proxy is never passed by.
		Proxy proxy = ProxySelector.getDefault().select(URI.create(url)).get(0);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(proxy);
		try {
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestMethod(method);
			if (formBody != null) {
				byte[] bytes = formBody.getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				conn.setFixedLengthStreamingMode(bytes.length);
				OutputStream out = conn.getOutputStream();
				out.write(bytes);
				out.close();
			}
			int code = conn.getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			for (int n; (n = in.read(chunk)) != -1;) {
				buf.write(chunk, 0, n);
			}
			in.close();
			return buf.toByteArray();
		} finally {
			conn.disconnect();
		}
	}
}
