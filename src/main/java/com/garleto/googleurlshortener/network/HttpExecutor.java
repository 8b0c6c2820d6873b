/*
 * Sends one HTTP request through HttpURLConnection and turns whatever comes back into an
 * HttpResponse, never returning null. execute copies every header value onto the connection and
 * streams a POST body with a fixed length. It reads the body only for a 200 status, and readFully
 * drains that stream into memory. I/O failures are printed and absorbed, and the connection is
 * disconnected in all cases.
 */
package com.garleto.googleurlshortener.network;

import com.garleto.googleurlshortener.util.AppUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

public class HttpExecutor {
	private static final String logTag = AppUtils.logTagOf(HttpExecutor.class);

	/**
	 * On IOException the caller still gets a response, with empty headers and body: its status is
	 * the last code read, or -1 when the failure came before any code.
	 */
	public static HttpResponse execute(HttpRequest request) {
		HttpURLConnection urlConnection = null;
		int responseCode = -1;
		HttpResponse response = null;

		try {
			URL url = request.uri.toURL();
			urlConnection = (HttpURLConnection) url.openConnection();

			// addRequestProperty
			if (request.headers != null) {
				for (String headerName : request.headers.keySet()) {
					for (String headerValue : request.headers.get(headerName)) {
						urlConnection.addRequestProperty(headerName, headerValue);
					}
				}
			}

			// handle request method
			switch (request.method) {
			case HttpRequest.HttpMethod.POST:
				final byte[] postData = request.body;

				urlConnection.setDoOutput(true);

				// enable setFixedLengthStreamingMode()
				urlConnection.setFixedLengthStreamingMode(postData.length);
				urlConnection.getOutputStream().write(postData);

				responseCode = urlConnection.getResponseCode();
				break;
			case HttpRequest.HttpMethod.GET:
				urlConnection.setDoOutput(false);
				break;
			}

			// handle response
			responseCode = urlConnection.getResponseCode();
			// Any status other than 200, including other 2xx codes, yields the headers with an
			// empty body.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				byte[] responseBody = readFully(new BufferedInputStream(urlConnection.getInputStream()));
				response = new HttpResponse(urlConnection.getResponseCode(),
						urlConnection.getHeaderFields(), responseBody);
			} else {
				response = new HttpResponse(responseCode, urlConnection.getHeaderFields(),
						new byte[] {});
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		if (response == null) {
			response = new HttpResponse(responseCode, new HashMap<String, List<String>>(),
					new byte[] {});
		}
		return response;
	}

	private static byte[] readFully(InputStream inputStream) throws IOException {
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		int bytesRead;
		while ((bytesRead = inputStream.read(buffer)) != -1) {
			baos.write(buffer, 0, bytesRead);
		}
		return baos.toByteArray();
	}
}
