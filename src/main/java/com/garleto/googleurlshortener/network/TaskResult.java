/*
 * Carries one task's outcome, all set by the constructor: a status code, a message kept only
 * privately, an optional list of content provider operations and a bundle of extras.
 */
package com.garleto.googleurlshortener.network;

import android.content.ContentProviderOperation;
import android.os.Bundle;

import java.util.ArrayList;

public final class TaskResult {

	public int status = 0;
	@SuppressWarnings("unused")
	private String message;
	
	public Bundle extras;
	
	public ArrayList<ContentProviderOperation> operations;
	
	public TaskResult(int status, String message, ArrayList<ContentProviderOperation> operations, Bundle extras) {
		this.status = status;
		this.message = message;
		this.operations = operations;
		this.extras = extras;
	}
}
