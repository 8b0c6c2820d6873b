/*
 * A popup card that shortens a URL shared as plain text, or shows the result of an earlier
 * shortening request, and lets the user copy, share, star or send it as a notification. onCreate
 * sets up the views, then digestIntent fills longUrl, requestId and requestType from the launching
 * intent or from saved state. updateState then checks sign-in and the request, and either enqueues
 * a request through ShortenServiceHelper or picks a ViewState. Two broadcast receivers, registered
 * only between onResume and onPause, turn service and analytics results into state changes.
 * setState swaps one lazily inflated popup per state inside a ViewSwitcher, and finish() routes
 * through RevealHelper when one exists.
 */
package com.garleto.googleurlshortener.ui.shorten;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.auth.AuthManager;
import com.garleto.googleurlshortener.log.AnalyticsEvent;
import com.garleto.googleurlshortener.log.AnalyticsReporter;
import com.garleto.googleurlshortener.model.UrlRecord;
import com.garleto.googleurlshortener.service.ShortenServiceHelper;
import com.garleto.googleurlshortener.service.PublicAnalyticsRequester;
import com.garleto.googleurlshortener.ui.BaseActivity;
import com.garleto.googleurlshortener.ui.analytics.AnalyticsActivity;
import com.garleto.googleurlshortener.util.AppUtils;
import com.garleto.googleurlshortener.util.UrlActions;
import com.garleto.googleurlshortener.image.ImageLoader;
import com.garleto.googleurlshortener.image.transform.CropHeightTransformation;
import com.garleto.googleurlshortener.image.transform.RoundedCornersTransformation;
import com.garleto.googleurlshortener.notification.NotificationHelper;
import com.garleto.googleurlshortener.reveal.RevealHelper;
import com.garleto.googleurlshortener.reveal.RevealHost;
import com.garleto.googleurlshortener.reveal.RevealTarget;

import java.security.InvalidParameterException;

/**
 * The class is both the reveal host and the reveal target, so RevealHelper animates this
 * activity's own root view in and out through the callbacks near the end of the class.
 */
public class ShortenActivity extends BaseActivity implements RevealHost, RevealTarget {

    private static final String TAG = AppUtils.logTagOf(ShortenActivity.class);

    /**
     * Created only when AppUtils.isLollipop() is true and null otherwise; every use checks for
     * null, so without it the card shows and closes with no reveal animation.
     */
    private RevealHelper cardHelper;
    private Animation slideInAnimation;
    private Animation slideOutAnimation;

    /**
     * Stays null until a copy or notification tap goes through setAnchorAndFinish;
     * getRevealAnchorView hands it to the closing reveal.
     */
    private View anchorView;
    private View rootView;

    private ViewSwitcher viewSwitcher;
    /**
     * Kept after SHORTENING starts it, so a later state that sets stopFrameAnimation can stop it
     * even though that state's popup is a different view.
     */
    private AnimationDrawable frameAnimation;

    /**
     * Null until the first setState call, so that first call never matches oldState and always
     * reaches the ViewSwitcher.
     */
    private ViewState state;

    /**
     * Each popup is inflated on first use and then reused; click listeners attached at inflation
     * read state and urlRecord when clicked, not when attached.
     */
    private View pendingPopup;
    private View shorteningPopup;
    private View shortenedPopup;
    private View errorPopup;

    /**
     * -1 is the "no request yet" sentinel that updateState and digestIntent test; a real ID comes
     * only from enqueueRequest or the ACTION_VIEW extra.
     */
    private long requestId = -1;
    /**
     * -1 makes the ERROR popup fall back to the general failure message; errorRecoverable picks
     * between a retry button and an OK button that closes the card.
     */
    private int errorMessageResId = -1;
    private boolean errorRecoverable = true;

    private String longUrl;
    private UrlRecord urlRecord;
    private RequestType requestType;
    private BitmapTransformation[] transformations;

    private BroadcastReceiver requestReceiver;
    private BroadcastReceiver shortenResultReceiver;

    private LayoutInflater inflater;

    /**
     * If the preview image fails to load, asks UrlActions to refresh the record's thumbnail. Both
     * callbacks return false, so Glide still applies its own handling: the error drawable on
     * failure and the loaded image on success.
     */
    private RequestListener<String, GlideDrawable> requestListener = new RequestListener<String, GlideDrawable>() {
        @Override
        public final boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
            UrlActions.refreshThumbnail(urlRecord, ShortenActivity.this, false);
            return false;
        }

        @Override
        public final boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The inflater, switcher and slide animations are all prepared before digestIntent,
        // because digestIntent can reach setState through updateState, and setState needs all of
        // them.
        setContentView(R.layout.activity_shorten);

        rootView = findViewById(R.id.root);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        viewSwitcher = (ViewSwitcher)findViewById(R.id.view_switcher);
        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.vertical_slide_enter);
        slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.vertical_slide_exit);
        if (AppUtils.isLollipop()) {
            cardHelper = new RevealHelper(this);
        }

        // The saved Bundle is passed on so that digestIntent can restore the previous request
        // rather than treating the launch as a new share.
        digestIntent(getIntent(), savedInstanceState);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // super runs first, and then any intent delivered to a live instance throws. Each share or
        // view intent therefore needs its own instance, and digestIntent never sees a second
        // intent here.
        throw new IllegalStateException("Something's wrong, activity should NOT be single top.");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are the ones digestIntent reads back after recreation. urlRecord
        // is not saved; it is reloaded from requestId by loadShortenedUrl.
        super.onSaveInstanceState(outState);
        if (cardHelper != null) {
            cardHelper.saveState(outState);
        }
        // The reveal helper's state goes in first, so that a recreated card knows whether it was
        // already revealed.
        outState.putSerializable("EXTRA_REQUEST_TYPE", requestType);
        outState.putString("EXTRA_LONG_URL", longUrl);
        outState.putLong("EXTRA_CURRENT_SHORTEN_REQUEST_ID", requestId);
        outState.putInt("EXTRA_ERROR_MESSAGE_RES_ID", errorMessageResId);
        outState.putBoolean("EXTRA_IS_ERROR_RECOVERABLE", errorRecoverable);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Once state is restored, the anchor extras are dropped, so getRevealCenter() falls back to
        // -1 for both coordinates after recreation.
        getIntent().removeExtra("EXTRA_ANCHOR_X");
        getIntent().removeExtra("EXTRA_ANCHOR_Y");
    }

    /* Determine if user request a shortened url (url to shorten)
     * Android share intents gets consumed by this activity. */
    private void digestIntent(Intent intent, Bundle savedInstanceState) {
        // The intent is stored so that getRevealCenter and onAccountRefreshed later read this same
        // intent.
        setIntent(intent);
        String action = intent.getAction();
        String type = intent.getType();

        // Only a fresh launch reads the intent. After recreation, the saved fields win, which
        // keeps an in-flight requestId instead of enqueuing the URL again. onAccountRefreshed() passes
        // null to force a re-read.
        if (savedInstanceState == null) {
            // Only a plain-text ACTION_SEND is taken as a request to shorten; the requestId
            // already in the field is left as it is.
            if (Intent.ACTION_SEND.equals(action) && type != null && "text/plain".equals(type)) {
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                // The smart share setting defaults to true. When it is on, AppUtils.extractUrl
                // picks the URL out of the shared text; when it is off, the whole text is sent to
                // the shortener unchanged.
                boolean smartShare = PreferenceManager
                        .getDefaultSharedPreferences(this)
                        .getBoolean(getString(R.string.settings_smart_share_key), true);

                longUrl = smartShare ?
                        AppUtils.extractUrl(sharedText) : sharedText;

                requestType = RequestType.SHORTEN;
                AnalyticsReporter.getInstance().reportEvent(AnalyticsEvent.uiEvent(AnalyticsEvent.EventAction.UI_SHORTEN_URL, AnalyticsEvent.EventSource.UI_FROM_SHORTEN_ACTIVITY, null));

            } else if (Intent.ACTION_VIEW.equals(action)) {
                // ACTION_VIEW reopens an existing request by ID and clears longUrl. A missing
                // extra reads as -1, which is rejected on the next line, so a view intent must
                // always carry the request ID.
                requestId = intent.getLongExtra("EXTRA_SHORTEN_REQUEST_ID", -1);
                longUrl = null;
                if (requestId == -1) {
                    throw new InvalidParameterException("digestIntent: Invalid requestId=" + requestId);
                }
            } else {
                // Any other action or MIME type ends the launch with an exception rather than
                // showing an empty card.
                throw new InvalidParameterException("digestIntent: Invalid action=" + action + " or type=" + type);
            }
        } else {
            // requestId defaults to -1 and errorRecoverable to true, matching the field
            // initialisers, so a Bundle missing a key behaves like a fresh field.
            requestType = (RequestType) savedInstanceState.getSerializable("EXTRA_REQUEST_TYPE");
            longUrl = savedInstanceState.getString("EXTRA_LONG_URL");
            requestId = savedInstanceState.getLong("EXTRA_CURRENT_SHORTEN_REQUEST_ID", -1);
            errorMessageResId = savedInstanceState.getInt("EXTRA_ERROR_MESSAGE_RES_ID", -1);
            errorRecoverable = savedInstanceState.getBoolean("EXTRA_IS_ERROR_RECOVERABLE", true);
        }

        // resumed is read from the base class. When onAccountRefreshed re-digests while the card
        // is in the foreground, the state is refreshed now; otherwise onResume calls updateState
        // itself.
        if (resumed) {
            updateState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // updateState runs before the receivers are registered. A result broadcast while paused is
        // never delivered, so this call, through isPending and loadShortenedUrl, is what picks up
        // such a result.
        updateState();

        /* Receive shortening results in this activity */
        IntentFilter filter = new IntentFilter(ShortenServiceHelper.RESULT_ACTION);
        // Each receiver is created once and then registered again on every resume; onPause
        // unregisters both, so results arrive only while the card is in the foreground.
        if (shortenResultReceiver == null) {
            shortenResultReceiver = new BroadcastReceiver() {
                @Override
                public final void onReceive(Context context, Intent intent) {
                    long receivedRequestId = intent.getLongExtra("EXTRA_RECEIVER", 0);
                    new StringBuilder("onShortenResultBroadcastReceived: Received intent ").append(intent.getAction())
                            .append(", request ID ").append(receivedRequestId);
                    // Broadcasts for any other request are ignored, including results of an
                    // earlier request that a retry has since replaced.
                    if (receivedRequestId == requestId) {
                        // Result codes map as follows: -6 is a bad request (no retry); -3 is an
                        // auth failure (token invalidated, sign-in requested, retry offered); -2
                        // means still shortening; 0 is success; anything else, including the -1
                        // default for a missing code, is a general error with retry. For example,
                        // after a -3 the retry button calls startShortening, which checks the
                        // account again first.
                        int resultCode = intent.getIntExtra(ShortenServiceHelper.RESULT_CODE_EXTRA, -1);
                        if (resultCode == -6) {
                            errorRecoverable = false;
                            errorMessageResId = R.string.shorten_failed_bad_request;
                            setState(ViewState.ERROR, false);

                        } else if (resultCode == -3) {

                            AuthManager authHelper = AuthManager.getInstance();
                            authHelper.invalidateToken(ShortenActivity.this);
                            ensureAuthenticated();
                            errorRecoverable = true;
                            errorMessageResId = R.string.shorten_failed_not_authenticated;
                            setState(ViewState.ERROR, false);
                        } else if (resultCode == -2) {

                            setState(ViewState.SHORTENING, false);
                        } else if (resultCode == 0) {
                            /* Shortening successful and DB insert finished.
                             * Load shortened information and show results. */
                            loadShortenedUrl();
                            // The URL is loaded first, because the SHORTENED popup reads
                            // urlRecord's fields; a row that is not found shows ERROR.
                            setState(urlRecord == null ? ViewState.ERROR : ViewState.SHORTENED, false);
                        } else {
                            errorRecoverable = true;
                            errorMessageResId = R.string.shorten_failed_general;
                            setState(ViewState.ERROR, false);
                        }
                    }
                }
            };
        }
        registerReceiver(shortenResultReceiver, filter);

        /* Receive analytics results in this activity */
        filter = new IntentFilter(PublicAnalyticsRequester.ACTION_RESULT);
        if (requestReceiver == null) {
            requestReceiver = new BroadcastReceiver() {
                /* On success, reload the shortened URL and refresh the shown results */
                @Override
                public final void onReceive(Context context, Intent intent) {
                    // This receiver does not filter by request ID. Any successful analytics result
                    // reloads urlRecord for the current request.
                    long receivedRequestId = intent.getLongExtra("EXTRA_REQUEST_ID", 0);
                    new StringBuilder("onReceive: Received intent ").append(intent.getAction()).append(", request ID ")
                            .append(receivedRequestId);
                    int resultCode = intent.getIntExtra(PublicAnalyticsRequester.EXTRA_RESULT_CODE_KEY, -1);
                    if (resultCode == 0) {
                        loadShortenedUrl();
                        // The popup is refreshed only while SHORTENED is showing, and
                        // invalidate=true forces the same state to refill its fields.
                        if (state == ViewState.SHORTENED) {
                            setState(state, true);
                        }
                    }
                }
            };
        }
        registerReceiver(requestReceiver, filter);

        // The card is revealed only once per helper state. The call waits for the root's next
        // layout, so the reveal starts from laid-out views.
        if (cardHelper != null && !cardHelper.revealedIn) {
            AppUtils.runOnceAfterLayout(rootView, new Runnable() {
                @Override
                public final void run() {
                    cardHelper.revealIn();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (shortenResultReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; that case is logged instead of crashing onPause.
                unregisterReceiver(shortenResultReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
        }
        if (requestReceiver != null) {
            try {
                unregisterReceiver(requestReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Picks the view state from sign-in, requestId and requestType. Example: a fresh share while
     * signed in has requestId -1, type SHORTEN and a non-empty longUrl, so it calls
     * startShortening. After recreation with a saved requestId whose service request is still
     * pending, it shows SHORTENING; once that request has finished, it loads the record and shows
     * SHORTENED, or ERROR if no row matches.
     */
    private void updateState() {
        AuthManager authHelper = AuthManager.getInstance();
        if (authHelper.getAccountStatus(this) == AuthManager.AuthStatus.TRUE) {
            if (requestId == -1) {
                /* SHOW_SHORTENED without a request ID: there is nothing to show */
                if (requestType == RequestType.SHOW_SHORTENED) {
                    errorRecoverable = false;
                    errorMessageResId = R.string.shorten_result_not_found;
                    setState(ViewState.ERROR, true);
                } else {
                    // An empty or null URL, for example when smart share found no URL in the text,
                    // cannot be retried, so the error offers only OK.
                    if (TextUtils.isEmpty(longUrl)) {
                        errorRecoverable = false;
                        errorMessageResId = R.string.shorten_failed_bad_request;
                        setState(ViewState.ERROR, true);
                    } else {
                        startShortening();
                    }
                }
            } else {
                /* Request type is SHOW_SHORTENED: only show the
                 * results of the given request */
                if (requestType == RequestType.SHOW_SHORTENED) {
                    loadShortenedUrl();
                    if (urlRecord == null) {
                        // ERROR is shown here without setting a message, so the popup uses
                        // whatever errorMessageResId already holds, or the general message when it
                        // is still -1.
                        setState(ViewState.ERROR, true);
                    } else {
                        setState(ViewState.SHORTENED, true);
                    }
                } else {
                    /* There is a pending request, determine if it's
                     * still shortening, otherwise show results. */
                    boolean isPending = ShortenServiceHelper.getInstance(this).isPending(requestId);
                    if (isPending) {
                        setState(ViewState.SHORTENING, true);
                    } else {
                        /* The shortening has finished: load the shortened URL. */
                        loadShortenedUrl();
                        if (urlRecord == null) {
                            setState(ViewState.ERROR, true);
                        } else {
                            setState(ViewState.SHORTENED, true);
                        }
                    }
                }
            }
        } else {
            // When not signed in, the card waits in PENDING and asks for authentication;
            // onAccountRefreshed later re-reads the intent and calls this method again.
            setState(ViewState.PENDING, false);
            ensureAuthenticated();
        }
    }

    /**
     * Used both by updateState and by the error popup's retry button. The account is checked again
     * because a retry can follow a -3 auth failure.
     */
    private void startShortening() {
        AuthManager authHelper = AuthManager.getInstance();
        if (authHelper.getAccountStatus(this) == AuthManager.AuthStatus.TRUE) {
            // SHORTENING is shown before enqueueing, and the returned ID then replaces requestId,
            // so broadcasts for any earlier request stop matching.
            setState(ViewState.SHORTENING, false);
            requestId = ShortenServiceHelper.getInstance(this).enqueueRequest(longUrl, 1000);

        } else {
            setState(ViewState.PENDING, false);
            ensureAuthenticated();
        }
    }

    /**
     * Overwrites urlRecord with the row for the current requestId; it becomes null when no row
     * matches, and every caller checks for that before asking for SHORTENED.
     */
    private void loadShortenedUrl() {
        urlRecord = UrlActions.findByRequestId(this, requestId);
    }

    @SuppressLint("InflateParams")
    private boolean setState(ViewState newState, boolean invalidate) {
        ViewState oldState = state;
        new StringBuilder("setState: ").append(oldState).append(" -> ").append(newState);

        boolean stopFrameAnimation = false;
        if (newState == null) {
            throw new InvalidParameterException("newState can't be null");
        }

        // invalidate forces the current state's popup to be refilled, for example after urlRecord
        // was reloaded. Without it, setting the same state is a no-op that returns false.
        if ((newState == oldState) && !invalidate) {
            return false;
        }

        state = newState;
        View newView;
        // Popups are inflated with a null parent (hence the lint suppression), because the
        // ViewSwitcher becomes their parent when they are added.
        switch (newState) {
            case PENDING:
                stopFrameAnimation = true;
                if (pendingPopup == null) {
                    pendingPopup = inflater.inflate(R.layout.shorten_popup_pending, null);
                }
                newView = pendingPopup;
                break;

            case SHORTENING:
                if (shorteningPopup == null) {
                    shorteningPopup = inflater.inflate(R.layout.shorten_popup_shortening, null);
                }
                // The drawable is fetched from the ImageView and restarted on every entry;
                // stopFrameAnimation stays false here, so the animation keeps running while this
                // popup shows.
                ImageView imageView = (ImageView) shorteningPopup.findViewById(R.id.frame_animation);
                frameAnimation = (AnimationDrawable) imageView.getDrawable();
                frameAnimation.setVisible(true, true);
                frameAnimation.start();
                shorteningPopup.findViewById(R.id.frame_animation);
                TextView longUrlText = (TextView) shorteningPopup.findViewById(R.id.long_url);
                longUrlText.setText(AppUtils.stripUrl(longUrl));
                newView = shorteningPopup;
                break;

            case ERROR:
                stopFrameAnimation = true;
                if (errorPopup == null) {
                    errorPopup = inflater.inflate(R.layout.shorten_popup_error, null);
                    View actionRetry = errorPopup.findViewById(R.id.retry);
                    actionRetry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            // The state is checked at click time because the popup view outlives
                            // the state it was built for.
                            if (state == ViewState.ERROR) {
                                if (errorRecoverable) {
                                    startShortening();
                                } else {
                                    setResult(RESULT_CANCELED);
                                    finish();
                                }
                            }
                        }
                    });
                }
                TextView text = (TextView) errorPopup.findViewById(R.id.title);
                // Example: after a -6 result the title reads the bad-request message and the
                // button reads OK, while errorMessageResId -1 shows the general message.
                text.setText(errorMessageResId == -1 ? R.string.shorten_failed_general : errorMessageResId);

                text = (TextView) errorPopup.findViewById(R.id.retry);
                text.setText(errorRecoverable ? R.string.action_retry : R.string.action_ok);
                newView = errorPopup;
                break;

            case SHORTENED:
                stopFrameAnimation = true;
                if (shortenedPopup == null) {
                    shortenedPopup = inflater.inflate(R.layout.shorten_popup_shortened, null);
                    // The open action is hidden on this card; opening the long URL is done by
                    // tapping the long_url text further down.
                    View v = shortenedPopup.findViewById(R.id.action_open);
                    v.setVisibility(View.GONE);
                    v = shortenedPopup.findViewById(R.id.action_star);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            if (state == ViewState.SHORTENED) {
                                // The star, copy, notification and share listeners are attached
                                // only once, at inflation, and use the current urlRecord whenever
                                // they are tapped.
                                UrlActions.toggleStarButton(urlRecord, (Button) view);
                            }
                        }
                    });
                    v = shortenedPopup.findViewById(R.id.action_copy);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            if (state == ViewState.SHORTENED) {
                                UrlActions.copyShortUrl(urlRecord, ShortenActivity.this);
                                setResult(RESULT_OK);
                                // The tapped button becomes the anchor that getRevealAnchorView()
                                // returns for the closing reveal.
                                setAnchorAndFinish(view);
                            }
                        }
                    });
                    v = shortenedPopup.findViewById(R.id.action_show_notification);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            if (state == ViewState.SHORTENED) {
                                NotificationHelper.showShortUrlNotification(NotificationHelper.NotificationSource.FROM_USER_ACTION, urlRecord, ShortenActivity.this);
                                setResult(RESULT_OK);
                                setAnchorAndFinish(view);
                            }
                        }
                    });
                    v = shortenedPopup.findViewById(R.id.action_share);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            if (state == ViewState.SHORTENED) {
                                // Share finishes without setting an anchor, so the closing reveal
                                // uses whatever anchorView already holds, which may be null.
                                UrlActions.shareUrl(urlRecord, ShortenActivity.this);
                                setResult(RESULT_OK);
                                finish();
                            }
                        }
                    });
                }

                // This case dereferences urlRecord, so it must be loaded before SHORTENED is
                // requested.
                UrlActions.updateStarButton(urlRecord, (Button) shortenedPopup.findViewById(R.id.action_star));
                TextView linkText = (TextView) shortenedPopup.findViewById(R.id.short_url);
                linkText.setText(urlRecord.title);
                // These two listeners are set again on every refresh, replacing the previous ones.
                // They call super.finish directly, so the card closes without the reveal-out
                // animation.
                linkText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        if (state == ViewState.SHORTENED) {

                            Intent startAnalyticsActivity = new Intent(ShortenActivity.this, AnalyticsActivity.class);
                            startAnalyticsActivity.putExtra("extra_short_url", urlRecord.shortUrl);
                            startAnalyticsActivity.putExtra("extra_origin", AnalyticsActivity.Origin.SHORTEN_ACTIVITY);
                            startActivity(startAnalyticsActivity);
                            ShortenActivity.super.finish();
                        }
                    }
                });

                linkText = (TextView) shortenedPopup.findViewById(R.id.long_url);
                linkText.setText(urlRecord.created);
                linkText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        if (state == ViewState.SHORTENED) {
                            AppUtils.openLink(ShortenActivity.this, urlRecord.longUrl);
                            ShortenActivity.super.finish();
                        }
                    }
                });

                // The same drawable serves as both placeholder and error image, so a missing or
                // failed preview looks the same as one that is still loading.
                Drawable overlay = UrlActions.resolvePlaceholderDrawable(this,
                        urlRecord,
                        R.drawable.ic_card_url_preview_shorten,
                        R.drawable.ic_card_url_preview_shorten_reverse);

                ImageLoader.loadImage(this, urlRecord.previewUrl)
                        .placeholder(overlay)
                        .error(overlay)
                        .bitmapTransform(getTransformations())
                        .listener(requestListener)
                        .into((ImageView) shortenedPopup.findViewById(R.id.url_thumbnail));

                newView = shortenedPopup;
                break;

            default:
                throw new InvalidParameterException("Invalid newState=" + newState);
        }

        // NFC beam carries the short URL only while SHORTENED shows a loaded record; every other
        // state passes null.
        String beamUrl = (state == ViewState.SHORTENED && urlRecord != null) ? urlRecord.shortUrl : null;
        UrlActions.setupNfcBeam(beamUrl, this, AnalyticsEvent.EventSource.UI_FROM_SHORTEN_ACTIVITY);

        /* Force stop the frame animation started in shorteningPopup, for
         * instance, when states SHORTENING and ERROR are alternated. */
        if (stopFrameAnimation && frameAnimation != null) {
            frameAnimation.stop();
            frameAnimation = null;
        }

        // The first popup ever added appears at once, with no slide, because the animations are
        // cleared first.
        if (viewSwitcher.getChildCount() == 0) {
            viewSwitcher.setInAnimation(null);
            viewSwitcher.setOutAnimation(null);
            viewSwitcher.addView(newView);
        } else {
            if (viewSwitcher.getCurrentView() == newView && oldState == newState) {
                return false;
            }

            // The switcher holds at most two children: the one showing and the slot for the next
            // one. Example: when child 0 is showing, switchIndex is 1; any old child at 1 is
            // removed, the new popup is added at 1, and showNext slides from 0 to 1.
            int switchIndex = viewSwitcher.getDisplayedChild() == 0 ? 1 : 0;

            if (viewSwitcher.getChildCount() == 2) {
                viewSwitcher.removeViewAt(switchIndex);
            }
            viewSwitcher.addView(newView, switchIndex);

            viewSwitcher.setInAnimation(slideInAnimation);
            viewSwitcher.setOutAnimation(slideOutAnimation);
            viewSwitcher.showNext();
        }
        return true;
    }

    /**
     * Built once and then cached. Heights are cropped first, then corners are rounded using the
     * card_corner_radius dimension for the first radius and 0f for the other three.
     */
    private BitmapTransformation[] getTransformations() {
        if(transformations == null) {
            transformations = new BitmapTransformation[]{
                    new CropHeightTransformation(ShortenActivity.this),
                    new RoundedCornersTransformation(ShortenActivity.this, getResources().getDimension(R.dimen.card_corner_radius), 0f, 0f, 0f)
            };
        }
        return transformations;
    }

    @Override
    public final void onAccountRefreshed() {
        super.onAccountRefreshed();
        // A null Bundle forces digestIntent to read the stored intent again after sign-in, instead
        // of reusing saved fields.
        digestIntent(getIntent(), null);
    }

    @Override
    public final AnalyticsEvent.EventSource getUiOrigin() {
        return AnalyticsEvent.EventSource.UI_FROM_SHORTEN_ACTIVITY;
    }

    @Override
    public final boolean supportsSearch() {
        return false;
    }

    @Override
    public final boolean wantsTranslucentDecor() {
        return false;
    }

    @Override
    public final View getRevealContainer() {
        return findViewById(R.id.root);
    }

    @Override
    public final View getRevealAnchorView(RevealTarget target) {
        return anchorView;
    }

    /**
     * Returns the anchor coordinates from the launching intent, and -1 for each one that is
     * missing. onRestoreInstanceState removes them, so a recreated card always gets -1.
     */
    @Override
    public final int[] getRevealCenter() {
        Intent i = getIntent();
        return i == null ? null : new int[]{
                i.getIntExtra("EXTRA_ANCHOR_X", -1),
                i.getIntExtra("EXTRA_ANCHOR_Y", -1)
        };
    }

    @Override
    public void finish() {
        // When a helper exists and revealOut returns true, the real finish is left to the reveal;
        // closeReveal calls super.finish directly and so skips this check.
        if (cardHelper == null || !cardHelper.revealOut()) {
            super.finish();
        }
    }

    /**
     * The anchor is set before finish so that the closing reveal, which calls getRevealAnchorView,
     * sees the tapped button.
     */
    private void setAnchorAndFinish(View anchor) {
        anchorView = anchor;
        finish();
    }

    /**
     * These return fixed answers for the base class and reveal setup: animated, navigation
     * visible, dismissed on back, no status bar tint, no separate reveal view and no task
     * description.
     */
    public final boolean isAnimated() {
        return true;
    }

    @Override public final View getRevealView() {
        return null;
    }

    @Override public final RevealHost getRevealHost() {
        return this;
    }

    @Override public final void closeReveal() {
        super.finish();
    }

    @Override public final ActivityManager.TaskDescription getTaskDescription() {
        return null;
    }

    public final boolean isNavigationVisible() {
        return true;
    }

    public final boolean isDismissOnBack() {
        return true;
    }

    public final boolean isStatusBarTinted() {
        return false;
    }

    /**
     * There is one popup per constant; setState inflates it on first use and reuses it afterwards.
     */
    enum ViewState {
        PENDING,
        SHORTENING,
        SHORTENED,
        ERROR
    }

    /**
     * SHORTEN lets updateState enqueue a request when none exists; SHOW_SHORTENED only displays an
     * existing request's result and shows an error when requestId is -1.
     */
    enum RequestType {
        SHORTEN,
        SHOW_SHORTENED
    }
}
