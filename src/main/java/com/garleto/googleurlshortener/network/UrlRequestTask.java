/*
 * Base for API calls built as a template: a subclass supplies the request, whether it needs auth,
 * a Context and a body parser, and execute runs them in a fixed order. The request is built,
 * handed to the AuthManager instance to authenticate when required, sent through HttpExecutor, and
 * mapped to a TaskResult by buildResult. buildUri lets subclasses append encoded query parameters,
 * and it can redirect calls to another host.
 */
package com.garleto.googleurlshortener.network;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.garleto.googleurlshortener.auth.AuthManager;
import com.garleto.googleurlshortener.auth.AuthManager.AuthStatus;
import com.garleto.googleurlshortener.auth.Authenticator;
import com.garleto.googleurlshortener.util.AppUtils;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public abstract class UrlRequestTask {
	private static final String logTag = AppUtils.logTagOf(UrlRequestTask.class);

	public final TaskResult execute() throws AuthManager.AuthException, IOException {
		HttpRequest request = buildRequest();

		// Authentication runs on the built request before it is sent, and an AuthException from it
		// propagates out of execute.
		if (requiresAuth()) {
			Authenticator authenticator = AuthManager.getInstance();
			Context context = getContext();
			authenticator.authenticate(request, context);
		}

		HttpResponse response = new HttpExecutor().execute(request);
		return buildResult(response);
	}

	// Template Method Pattern
	protected abstract HttpRequest buildRequest();

	protected abstract boolean requiresAuth();

	/**
	 * Result codes: -3 when auth is required and the account status is not TRUE, whatever the HTTP
	 * status. On 200, -4 for a JSON parse error (JsonProcessingException) and -1 for any other exception. Any
	 * other status passes through unchanged, with null operations and an empty bundle.
	 */
	protected TaskResult buildResult(HttpResponse response) {

		int taskResultCode = response.statusCode;

		String taskResultMessage = "";
		ArrayList<ContentProviderOperation> contentProviderOperations = null;
		// Starts as an empty bundle so non-200 results still carry a non-null extras; a parser may
		// replace it with its own value.
		Bundle returnBundle = new Bundle();

		final boolean authRequired = requiresAuth();
		AuthStatus accountStatus = null;
		if (authRequired) {
			accountStatus = AuthManager.getInstance().getAccountStatus(getContext());
		}

		// The account status is read after the request has completed, so a lost login turns even a
		// 200 into -3 and skips parsing.
		if (authRequired && accountStatus != AuthStatus.TRUE) {
			taskResultCode = -3;
		} else {
			if (taskResultCode == HttpURLConnection.HTTP_OK) {
				try {

					String json = new String(response.body, "UTF-8");

					ParseResult parseResult = parseResponseBody(json);
					contentProviderOperations = parseResult.operations;
					returnBundle = parseResult.extras;

				} catch (JsonProcessingException e) {
					Log.e(logTag, "buildResult: failed.", e);
					taskResultCode = -4;
					taskResultMessage = e.getMessage();
					e.printStackTrace();
				} catch (Exception e) {
					Log.e(logTag, "buildResult: failed.", e);
					taskResultCode = -1;
					taskResultMessage = e.getMessage();
					e.printStackTrace();
				}
			}
		}
		return new TaskResult(taskResultCode, taskResultMessage, contentProviderOperations,
				returnBundle);
	}

	protected abstract Context getContext();

	protected abstract ParseResult parseResponseBody(String responseBody) throws IOException,
			ParseException;

	protected static URI buildUri(String uriPath, List<Pair<String, String>> queryParams) {
		if (queryParams != null && queryParams.size() != 0) {
			StringBuilder uriWithQueryParamsBuilder = new StringBuilder(uriPath);

			boolean isFirstParam = true;

			for (Pair<String, String> param : queryParams) {
				String valueEscaped = null;
				try {
					valueEscaped = URLEncoder.encode(param.second, "utf-8");
					uriWithQueryParamsBuilder.append(isFirstParam ? '?' : '&');
					if (isFirstParam) {
						isFirstParam = false;
					}
					uriWithQueryParamsBuilder.append(param.first).append('=').append(valueEscaped);
				} catch (UnsupportedEncodingException unsupportedEncodingException) {
					unsupportedEncodingException.printStackTrace();
				}
			}
			uriPath = uriWithQueryParamsBuilder.toString();
		}
		// The system property gus.api.host (e.g. "http://127.0.0.1:8765") replaces scheme and host.
		String apiHost = System.getProperty("gus.api.host");
		if (apiHost != null && !apiHost.isEmpty()) {
			// Replaces only the leading scheme and authority, up to the first / or ?, and keeps
			// path and query. apiHost is a regex replacement string, so a $ or backslash in it is
			// read specially.
			uriPath = uriPath.replaceFirst("^[A-Za-z]+://[^/?]+", apiHost);
		}
		return URI.create(uriPath);
	}

	/**
	 * Its package-private fields are read directly by buildResult after parseResponseBody returns.
	 */
	protected static final class ParseResult {
		ArrayList<ContentProviderOperation> operations;
		Bundle extras;

		public ParseResult(ArrayList<ContentProviderOperation> operations, Bundle extras) {
			super();
			this.operations = operations;
			this.extras = extras;
		}
	}
}
