/*
 * Syncs the signed-in user's shortened-URL history from the server into the app's content
 * provider, one page per call, and reports a result code to registered listeners. getHistory runs
 * a HistorySyncTask and arranges previews for starred URLs and for the page's URLs. It then checks
 * the account id and applies the batch. Depending on the load mode, it prunes older unstarred rows
 * and stores the next page token and oldest creation date in preferences. A failed attempt is
 * retried up to three times with a doubling wait, and listeners are notified only when getHistory
 * returns null.
 */
package com.garleto.googleurlshortener.service;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.garleto.googleurlshortener.AppConstants;
import com.garleto.googleurlshortener.GusApplication;
import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.auth.AuthManager;
import com.garleto.googleurlshortener.model.AnalyticsTable;
import com.garleto.googleurlshortener.model.ClicksTable;
import com.garleto.googleurlshortener.model.UrlsTable;
import com.garleto.googleurlshortener.network.HistorySyncTask;
import com.garleto.googleurlshortener.network.PublicAnalyticsTask;
import com.garleto.googleurlshortener.network.TaskResult;
import com.garleto.googleurlshortener.util.AppUtils;
import com.garleto.googleurlshortener.util.PrefsHelper;
import com.garleto.googleurlshortener.notification.NotificationHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Process-wide singleton; both public instance methods are synchronized on it, so registering a
 * listener never overlaps a running sync.
 */
public class HistoryLoader {
     protected static final String TAG = AppUtils.logTagOf(HistoryLoader.class);
    /**
     * Created lazily by getInstance on first use.
     */
    protected static HistoryLoader instance;

    public interface ResultListener {
        void onResult(int resultCode);
    }
    /**
     * Held weakly so a registration does not keep its owner alive; references cleared by the
     * garbage collector are pruned in notifyListeners.
     */
    List<WeakReference<ResultListener>> listeners = new ArrayList<>();
    protected Object lock = new Object();
    private HistoryLoader() {
    }

    /**
     * Returns the shared instance, constructing it on the first call.
     */
    public static HistoryLoader getInstance() {
        if (instance == null) {
            instance = new HistoryLoader();
        }
        return instance;
    }

    /**
     * Compares by identity, so a listener already registered makes this return false without
     * adding it again. A cleared reference yields null, which matches only a null argument.
     */
    public synchronized final boolean addListener(ResultListener listener) { // Registers a listener only once
        for (WeakReference<ResultListener> listenerReference : listeners) {
            ResultListener currentListener = listenerReference.get();
            if (currentListener == listener) {
                return false;
            }
        }
        listeners.add(new WeakReference<ResultListener>(listener));
        return true;
    }

    /**
     * Fetches and stores one history page. It returns the next page token when a LOAD_ALL pass
     * needs another page, and null otherwise. The null path is the only one that notifies
     * listeners.
     */
    public synchronized final String getHistory(final Context context, HistoryServiceHelper.LoadMode mode, String startToken, long lastSyncDate, final int loadedAccountId, boolean maySessionBeDiscarded) {
        String nextPageToken = null;
        String pageToken;
        // Stays -1 until a successful page reports its total item count.
        int count = -1;
        // 0 means success and ends the loop; -3 is an auth failure, -5 an I/O failure, or a custom
        // server code is passed through.
        int statusCode = -1; // Generic failure
        String newestUrl;
        final ContentResolver contentResolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        int nbErrors = 0;
        // Doubled after each waited failure, so the waits are 500 ms and then 1000 ms; a third
        // failure ends the loop without waiting.
        int sleepTime = 500;
        boolean hasMoreElements = false; // Another page has to be loaded by the caller
        if (mode == HistoryServiceHelper.LoadMode.LOAD_OLDER) {
            // LOAD_OLDER ignores the caller's token and resumes from the stored one. A null stored
            // token means there is no older page, so listeners get 0 and nothing is fetched.
            startToken = PrefsHelper.getString(context, "SettingsActivity", R.string.key_sync_history_displayed_next_page_token);
            if (startToken == null) {
                nbErrors = 0;
                notifyListeners(nbErrors);
                return null;
            }
        }
        pageToken = startToken;
        // Read once, so every attempt makes the same choice about synchronous previews and
        // pruning.
        boolean hadActivityRecently = GusApplication.isUnlockValid();
        while (statusCode != 0 && nbErrors < 3) {
            try {
                final TaskResult taskResult = new HistorySyncTask(context, pageToken, lastSyncDate, loadedAccountId).execute();
                if (taskResult.status == HttpURLConnection.HTTP_OK) {
                    // Replaces any batch left from a failed attempt with this page's operations.
                    operations = taskResult.operations;

                    ArrayList<String> firstVisibleShortUrls = taskResult.extras.getStringArrayList("KEY_SHORT_URLS");
                    Set<String> fetchedShortUrls = new HashSet<>(firstVisibleShortUrls);
                    ArrayList<String> needPreviewUrls = new ArrayList<>(); // Short Urls for which we need a preview
                    // Starred urls that were not part of this page
                    final Cursor urlsCursor = context.getContentResolver().query(UrlsTable.CONTENT_URI, new String[]{"short_url"}, "starred == ?", new String[]{"1"}, null);
                    if (urlsCursor != null) {
                        while (urlsCursor.moveToNext()) {
                            final String shortUrl = urlsCursor.getString(urlsCursor.getColumnIndexOrThrow("short_url"));
                            if (!fetchedShortUrls.contains(shortUrl)) {
                                needPreviewUrls.add(shortUrl);
                            }
                        }
                        urlsCursor.close();
                    }
                    // The list holds starred URLs absent from this page, followed by every URL of
                    // the page, so each URL appears once.
                    needPreviewUrls.addAll(firstVisibleShortUrls);
                    if (needPreviewUrls.size() > 0) {
                        for (final String shortUrl : needPreviewUrls) {
                            // Only a LOAD_ALL with no recent activity fetches previews inline.
                            // Their operations then join the page batch and are written with it.
                            // Every other case hands the URL to PublicAnalyticsRequester.
                            if (mode != HistoryServiceHelper.LoadMode.LOAD_ALL || hadActivityRecently) {
                                // Load the preview later, posting it only for a full load
                                PublicAnalyticsRequester.getInstance(context).requestPublicAnalytics(shortUrl, mode == HistoryServiceHelper.LoadMode.LOAD_ALL);
                            } else {
                                // Execute synchronously
                                final TaskResult publicAnalyticsTaskResult = new PublicAnalyticsTask(context, shortUrl).execute();
                                if (publicAnalyticsTaskResult.status == HttpURLConnection.HTTP_OK) {
                                    operations.addAll(publicAnalyticsTaskResult.operations);
                                }
                                // On failure, keep whatever preview we already had
                            }
                        }
                    }
                    // Preview failures do not affect success; only the page fetch decides it.
                    statusCode = 0;
                } else {
                    final int httpCode = taskResult.status;
                    switch (httpCode) {
                        case HttpURLConnection.HTTP_FORBIDDEN:
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                            // 401 and 403 invalidate the token and still count as a failed
                            // attempt, so the loop retries.
                            AuthManager.getInstance().invalidateToken(context);
                            statusCode = -3; // Auth failure
                            break;
                        default:
                            // Custom codes are kept so listeners receive them unchanged; any other
                            // HTTP code becomes -1.
                            if (AppConstants.ResultCodes.isCustomErrorCode(httpCode)) {
                                statusCode = httpCode;
                            } else {
                                statusCode = -1;
                            }
                            break;
                    }
                }
                if (statusCode == 0) {
                    // Login verification: check that the user id has not been modified
                    if (loadedAccountId != AuthManager.getInstance().getUserId(context)) {
                        // Thrown inside the try and caught below as -3, before anything from this
                        // page is written.
                        throw new AuthManager.AuthException("User id do not match, aborting request");
                    }
                    contentResolver.applyBatch("com.garleto.googleurlshortener.provider", operations);
                    // The sync notification is shown only while the app is locked, and the setting
                    // defaults to on.
                    if (!GusApplication.isUnlocked()) {
                        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                        boolean notifyOnSync = sharedPreferences.getBoolean(context.getString(R.string.settings_notification_on_sync_key), true);
                        if (notifyOnSync) {
                            newestUrl = taskResult.extras.getString("KEY_NEWLY_SYNCED_MOST_RECENT_URL");
                            if (!TextUtils.isEmpty(newestUrl)) {
                                NotificationHelper.showShortUrlNotificationById(NotificationHelper.NotificationSource.FROM_SYNC, newestUrl, context);
                            }
                        }
                    }
                    count = taskResult.extras.getInt("KEY_TOTAL_ITEMS");
                    nextPageToken = taskResult.extras.getString("KEY_NEXT_PAGE_TOKEN");

                    // Defaults to 0 when the page reports no oldest creation date.
                    final long oldestDate = taskResult.extras.getLong("KEY_OLDEST_URL_CREATED", 0);
                    if (mode == HistoryServiceHelper.LoadMode.LOAD_ALL) {
                        final String loadedServerTime = String.valueOf(lastSyncDate);
                        // Counts the rows whose _last_update equals lastSyncDate, the value this
                        // sync run was started with.
                        final Cursor cursor = context.getContentResolver().query(UrlsTable.CONTENT_URI, new String[]{"_id"}, "_last_update == ?", new String[]{loadedServerTime}, null);
                        final int nbRows = null == cursor ? 0 : cursor.getCount();
                        if (null != cursor) {
                            cursor.close();
                        }
                        // Another page is requested while the server has more and fewer than 60
                        // such rows exist. For example, 45 rows plus a next token sets
                        // hasMoreElements. With 60 rows, or with no token, this pass is complete.
                        final boolean nbRowsMoreThanOnGetPage = nbRows >= 60;
                        final boolean moreOnServer = count > 0 && !TextUtils.isEmpty(nextPageToken);
                        boolean enough;
                        if (moreOnServer && !nbRowsMoreThanOnGetPage) {
                            enough = false;
                            hasMoreElements = true;
                        } else {
                            enough = true;
                        }
                        if (enough) {
                            // Pruning is skipped only when there was recent activity and the
                            // caller allows the session to be discarded.
                            final boolean deleteOldUrls = !(hadActivityRecently && maySessionBeDiscarded);
                            if (deleteOldUrls) {
                                // Delete unstarred urls older than this page, then orphaned analytics and clicks
                                operations.clear();
                                // Deletes only this user's urls that are unstarred, not in state 1
                                // and created before the oldest url of this page.
                                ContentProviderOperation.Builder op = ContentProviderOperation.newDelete(UrlsTable.CONTENT_URI);
                                // created uses a strict comparison, so rows created exactly at
                                // oldestDate are kept.
                                op.withSelection("_state != ? AND created < ? AND starred = ? AND _user_id = ? ", new String[]{Integer.toString(1), Long.toString(oldestDate), Long.toString(0L), String.valueOf(loadedAccountId)});
                                operations.add(op.build());
                                // The URL deletion is applied first, on its own, so the subqueries
                                // below see the urls table after the rows are removed.
                                contentResolver.applyBatch("com.garleto.googleurlshortener.provider", operations);
                                operations.clear();
                                ContentProviderOperation.Builder opAnalytics = ContentProviderOperation.newDelete(AnalyticsTable.CONTENT_URI);
                                // Uses the current user id rather than loadedAccountId, and also
                                // removes rows belonging to any other user.
                                opAnalytics.withSelection("(_user_id != ?) OR (short_url NOT IN (SELECT short_url FROM urls))", new String[]{String.valueOf(AuthManager.getInstance().getUserId(context))});
                                operations.add(opAnalytics.build());
                                ContentProviderOperation.Builder opClicks = ContentProviderOperation.newDelete(ClicksTable.CONTENT_URI);
                                opClicks.withSelection("(_user_id != ?) OR (short_url NOT IN (SELECT short_url FROM urls))", new String[]{String.valueOf(AuthManager.getInstance().getUserId(context))});
                                operations.add(opClicks.build());
                                contentResolver.applyBatch("com.garleto.googleurlshortener.provider", operations);
                                // The stored token is replaced only when a new one exists, while
                                // the oldest date is always written.
                                if (!TextUtils.isEmpty(nextPageToken)) {
                                    PrefsHelper.putString(context, "SettingsActivity", R.string.key_sync_history_displayed_next_page_token, nextPageToken);
                                }
                                PrefsHelper.putLong(context, "SettingsActivity", R.string.key_sync_history_displayed_oldest, oldestDate);
                            } else {
                                // Only move the displayed window further back in time
                                final long storedOldest = PrefsHelper.getLong(context, "SettingsActivity", R.string.key_sync_history_displayed_oldest, 0L);
                                // 0 means nothing is stored yet. With 1000 stored, a page oldest
                                // of 800 overwrites both values, while 1200 leaves them.
                                if (storedOldest <= 0L || oldestDate < storedOldest) {
                                    PrefsHelper.putString(context, "SettingsActivity", R.string.key_sync_history_displayed_next_page_token, nextPageToken);
                                    PrefsHelper.putLong(context, "SettingsActivity", R.string.key_sync_history_displayed_oldest, oldestDate);
                                }
                            }
                        }
                    } else if (mode == HistoryServiceHelper.LoadMode.LOAD_OLDER) {
                        // Stores the token exactly as received, so the next LOAD_OLDER call starts
                        // from whatever this page returned.
                        PrefsHelper.putString(context, "SettingsActivity", R.string.key_sync_history_displayed_next_page_token, nextPageToken);
                        PrefsHelper.putLong(context, "SettingsActivity", R.string.key_sync_history_displayed_oldest, oldestDate);
                    }
                }
            } catch (AuthManager.AuthException e) {
                // The account changed or the authentication failed
                AuthManager.getInstance().invalidateToken(context);
                statusCode = -3;
            } catch (IOException e) {
                statusCode = -5; // Communication failure, will retry
            } catch (OperationApplicationException | RemoteException e) {
                // A provider batch failure is reported as a generic failure.
                statusCode = -1;
            }
            // Trace with three failures: the first waits 500 ms, the second waits 1000 ms, and the
            // third raises nbErrors to 3, logs, and the loop ends.
            if (statusCode != 0) {
                nbErrors++;
                if (nbErrors < 3) {
                    Log.w(TAG, "getHistory: resultCode=" + statusCode + " Constants.RestCode=" + statusCode + " waiting for " + sleepTime + "ms");
                    try {
                        Thread.sleep(sleepTime);
                    } catch (Exception e) {
                        Log.e(TAG, "getHistory: sleep failed.", e);
                        // An interrupted wait keeps the thread's interrupt and stops retrying.
                        Thread.currentThread().interrupt();
                        // Leaves the loop with the last non-zero status, which is then sent to
                        // listeners.
                        break;
                    }
                    // Doubles the wait for the next attempt.
                    sleepTime = sleepTime * 2;
                } else {
                    Log.w(TAG, "getHistory: resultCode=" + statusCode + " Constants.RestCode=" + statusCode + " not waiting, too much errors.");
                }
            }
        }
        // Returns before notifying listeners and before recording last_updated, because the pass
        // is unfinished.
        if (hasMoreElements) {
            // Not all done: the caller loads the next page with this token
            return nextPageToken;
        }
        // The last-updated time is recorded only when a LOAD_ALL pass completes successfully.
        if (mode == HistoryServiceHelper.LoadMode.LOAD_ALL && statusCode == 0) {
            PrefsHelper.putLong(context, "SettingsActivity", R.string.key_sync_history_last_updated, lastSyncDate);
        }
        notifyListeners(statusCode);
        return null;
    }

    /**
     * Delivers the code to each live listener and returns it unchanged.
     */
    private int notifyListeners(int errorCode) {
        // A copy is iterated, as listeners remove themselves from the list in onResult.
        for (WeakReference<ResultListener> listenerWeakReference : new ArrayList<>(listeners)) {
            ResultListener listener = listenerWeakReference.get();
            if (null == listener) {
                // The cleared reference is removed from the real list while the copy is iterated,
                // which keeps the loop's iterator valid.
                listeners.remove(listenerWeakReference);
            } else {
                listener.onResult(errorCode);
            }
        }
        return errorCode;
    }
}
