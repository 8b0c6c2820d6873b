/*
 * Shows the signed-in user's most recent shortened URL as a card, with a live web preview of its
 * long URL. onResume registers a content observer on the URLs table and calls loadMostRecentUrl.
 * Each change notification posts message 0 to RefreshHandler, which calls loadMostRecentUrl again.
 * That method restarts loader 2 to fetch the newest row, or binds null when not signed in. Loader
 * results reach bindCursor, which stores the record in url, binds the card views and drives
 * setWebViewMode, a four-state machine that switches the web view, the progress bar and the empty
 * and placeholder views. WebView callbacks move LOADING on to LOADED or ERROR, and onPause
 * unregisters the observer.
 */
package com.garleto.googleurlshortener.ui.home;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.auth.AuthManager;
import com.garleto.googleurlshortener.model.UrlRecord;
import com.garleto.googleurlshortener.model.UrlsTable;
import com.garleto.googleurlshortener.ui.CardOverflowView;
import com.garleto.googleurlshortener.ui.recyclerview.FadeSlideAnimatorFactory;
import com.garleto.googleurlshortener.util.AppUtils;
import com.garleto.googleurlshortener.util.UrlActions;

import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;

/**
 * Receives its own cursor loader callbacks and the clicks from the card's overflow popup menu.
 */
@SuppressLint("ClickableViewAccessibility")
public class MostRecentUrlFragment extends android.support.v4.app.Fragment implements LoaderManager.LoaderCallbacks, PopupMenu.OnMenuItemClickListener {
    private static final String logTag = AppUtils.logTagOf(MostRecentUrlFragment.class);

    private View contentView;
    /**
     * Overlay shown at full opacity and faded out by cardAnimator each time a different record
     * appears; it is hidden again when the fade ends.
     */
    private View crackBottomView;
    private ImageView thumbnailView;
    private TextView shortUrlView;
    private TextView longUrlView;
    private ImageView starredView;
    private TextView createdView;
    private TextView clicksView;
    private CardOverflowView overflowView;
    /**
     * Previews url.longUrl; its touch and long-click handlers keep taps from acting on the page.
     */
    private WebView webView;
    private View emptyView;
    private View urlContentView;
    private View placeholderView;
    private ProgressBar progressBar;
    private View progressWrapper;
    /**
     * Inflated lazily on the first animated bind and reused after that; it is cancelled before
     * each restart.
     */
    private AnimatorSet cardAnimator;
    /**
     * Stays null until the first setWebViewMode call, and onResume uses that null to force an
     * initial empty bind. Because null matches no mode, that first call is never skipped as
     * unchanged.
     */
    private WebViewMode webViewMode = null;
    /**
     * Non-null only while registered, from onResume until onPause.
     */
    MostRecentUrlFragment.UrlObserver urlObserver;

    /**
     * Record currently bound to the card, or null when there is no row or the user is signed out;
     * the click handlers check it before use.
     */
    private UrlRecord url;
    /**
     * Handler() binds to the looper of the thread constructing the fragment, so reloads triggered
     * by the observer run on that thread.
     */
    private Handler refreshHandler = new RefreshHandler(this);

    /**
     * Taken from the host in onAttach; it opens analytics for the card's short URL.
     */
    private UrlListFragment.UrlListListener listener;

    @SuppressWarnings("unchecked")
    @Override
    public final void onLoadFinished(final android.support.v4.content.Loader loader, final Object data) {
        // The cursor is handed to bindCursor, which reads only its first row; the loader owns it
        // and closes it.
        bindCursor((Cursor) data);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup group, final Bundle bundle) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_most_recent_url, group, false);

        contentView = rootView.findViewById(R.id.content);
        crackBottomView = rootView.findViewById(R.id.crack_bottom);
        webView = (WebView) rootView.findViewById(R.id.webview);
        shortUrlView = (TextView) rootView.findViewById(R.id.short_url);
        longUrlView = (TextView) rootView.findViewById(R.id.long_url);
        starredView = (ImageView) rootView.findViewById(R.id.starred);
        createdView = (TextView) rootView.findViewById(R.id.created);
        clicksView = (TextView) rootView.findViewById(R.id.clicks);
        overflowView = (CardOverflowView) rootView.findViewById(R.id.overflow);
        progressWrapper = rootView.findViewById(R.id.progress_wrapper);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        urlContentView = rootView.findViewById(R.id.url_content);
        placeholderView = rootView.findViewById(R.id.url_content_placeholder);
        emptyView = rootView.findViewById(R.id.empty);
        thumbnailView = (ImageView) rootView.findViewById(R.id.url_thumbnail);

        webView.setWebViewClient(new WebViewClient());
        // Starts hidden; setWebViewMode shows it once a load begins.
        webView.setVisibility(View.GONE);
        // Wide viewport plus overview mode lay the page out at its own width, then zoom it out to
        // fit the view. A fixed user agent string is sent with every request.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.77 Safari/537.36");
        webView.getSettings().setSupportZoom(false);
        // Progress from about:blank is ignored, because setWebViewMode loads that page to clear
        // the view, and clearing must not move the bar or switch to LOADED.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int progress) {
                final String currentWebUrl = MostRecentUrlFragment.this.webView.getUrl();

                if ("about:blank".equals(currentWebUrl)) {
                    return;
                }

                if (false) Log.d(logTag, "onWebViewLoadProgress: progress=" + progress + "%");

                progressBar.setProgress(progress);
                // Repeated reports of 100 are harmless, because setWebViewMode returns at once
                // when the mode is already LOADED.
                if (progress >= 100) {
                    setWebViewMode(WebViewMode.LOADED, isResumed());
                }
            }
        });
        // On a load error the page is cleared, and ERROR hides the web view and progress bar while
        // the card content stays visible.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (false) Log.d(logTag, "onWebViewLoadError: errorCode=" + errorCode + " description=" + description);
                webView.loadUrl("about:blank");
                setWebViewMode(WebViewMode.ERROR, isResumed());
            }
        });
        // Consumes only ACTION_UP, so down and move events still reach the web view but it never
        // receives the end of a tap.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return motionEvent.getAction() == MotionEvent.ACTION_UP;
            }
        });
        // Returning true means the web view's default long-press handling does not run.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });

        starredView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View button) {
                // Ignores clicks while detached or while no record is bound.
                if ((getActivity() == null) || (url == null)) return;
                UrlActions.toggleStarView(getActivity(), url, starredView);
            }
        });

        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if ((getActivity() == null) || (url == null)) return;
                listener.openAnalytics(url.shortUrl);
            }
        });

        return rootView;
    }

    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);

        // The object from getHost() must implement UrlListListener, or this cast throws
        // ClassCastException.
        listener = (UrlListFragment.UrlListListener) getHost();
    }

    /**
     * Switches the preview state and returns at once if the mode is unchanged. IDLE clears and
     * hides everything, LOADING restarts the load of url.longUrl, ERROR hides the preview, and
     * LOADED shows it without the progress bar. LOADING needs url to be non-null.
     */
    private void setWebViewMode(final WebViewMode mode, boolean animate) {
        // As a result, a refresh request while already LOADING does not restart the load.
        if (mode == webViewMode) return;

        if (false) Log.d(logTag, "setWebViewMode: " + webViewMode + " > " + mode + " animate=" + animate);

        boolean hasUrl = false;

        switch (mode) {
            case IDLE:
                webView.loadUrl("about:blank");
                hideView(webView, animate);
                hideView(progressWrapper, animate);
                break;

            case LOADING:
                // Loading the blank page first clears the previous page before the new URL starts
                // loading.
                webView.loadUrl("about:blank");
                webView.loadUrl(url.longUrl);
                showView(webView, animate);
                showView(progressWrapper, animate);
                // Reset after showing, so a new load never starts from the previous bar value.
                progressBar.setProgress(0);
                hasUrl = true;
                break;

            case ERROR:
                hideView(webView, animate);
                hideView(progressWrapper, animate);
                hasUrl = true;
                break;

            case LOADED:
                showView(webView, animate);
                hideView(progressWrapper, animate);
                hasUrl = true;
                break;

            default:
                throw new InvalidParameterException("Unexpected mode=" + mode);
        }

        // Every mode except IDLE means a record is bound, so the content is shown instead of the
        // empty and placeholder views.
        if (hasUrl) {
            emptyView.setVisibility(View.GONE);
            urlContentView.setVisibility(View.VISIBLE);
            placeholderView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            urlContentView.setVisibility(View.GONE);
            placeholderView.setVisibility(View.VISIBLE);
        }

        // Stored only after the views have been updated for the new mode.
        webViewMode = mode;
    }

    /**
     * Makes the view visible at once; when animating, it also runs a freshly inflated fade-in on
     * it.
     */
    private void showView(final View view, final boolean animate) {
        if (!animate) {
            view.setVisibility(View.VISIBLE);
            return;
        }

        view.setVisibility(View.VISIBLE);
        AnimatorSet animator = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.fade_in);
        animator.setTarget(view);
        animator.start();
    }

    private void hideView(final View view, final boolean animate) {
        if (!animate) {
            view.setVisibility(View.GONE);
            return;
        }

        // Views that are already hidden are left alone, so no fade runs on them.
        if (view.getVisibility() != View.VISIBLE) return;

        AnimatorSet animator = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.fade_out);
        animator.setTarget(view);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animator) {
            }

            @Override
            public void onAnimationEnd(final Animator animator) {
                // GONE is set only once the fade finishes, so the view stays laid out while it
                // fades.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(final Animator animator) {
            }

            @Override
            public void onAnimationRepeat(final Animator animator) {
            }
        });
        animator.start();
    }

    @Override
    public final void onActivityCreated(final Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    private void loadMostRecentUrl() {
        // Query loader 2 only when isAdded() holds and the account status is TRUE; otherwise binding
        // null clears the card to IDLE.
        if (isAdded()) {
            AuthManager.getInstance();
            if (AuthManager.getAccountStatus(getActivity()) == AuthManager.AuthStatus.TRUE) {
                // The loader manager belongs to the activity, so id 2 is scoped to the activity.
                // Restarting drops the previous query and runs a new one on each change
                // notification.
                LoaderManager.getInstance(getActivity()).restartLoader(2, null, this);
                return;
            }
        }

        bindCursor(null);
    }

    @Override
    public final void onPause() {
        super.onPause();

        // Undoes the registration made in onResume() so content changes stop triggering reloads.
        if (urlObserver != null) {
            final ContentResolver resolver = getActivity().getContentResolver();
            resolver.unregisterContentObserver(urlObserver);
            // Cleared so the next onResume registers a new observer.
            urlObserver = null;
        }
    }

    /**
     * Order matters here: the empty state is bound first if no mode is set yet, then the observer
     * is registered, then the query starts.
     */
    @Override
    public final void onResume() {
        super.onResume();

        // With url null, bindCursor(null) takes the no-record branch and sets IDLE, which gives
        // the view a defined mode.
        if (webViewMode == null) {
            bindCursor(null);
        }

        if (urlObserver == null) {
            urlObserver = new MostRecentUrlFragment.UrlObserver();
            // notifyForDescendants is true, so changes to any URI below the table URI also trigger
            // a reload.
            getActivity().getContentResolver().registerContentObserver(UrlsTable.CONTENT_URI, true, urlObserver);
        }

        loadMostRecentUrl();
    }

    /**
     * Only loader 2 exists. It selects the current user's rows flagged for history, and appending
     * limit 1 to the sort order returns at most one row, the newest by created. An auth failure
     * here becomes IllegalStateException, because loadMostRecentUrl restarts this loader only
     * after the status is TRUE.
     */
    @Override
    public final android.support.v4.content.Loader<Cursor> onCreateLoader(final int loaderId, final Bundle args) {
        switch (loaderId) {
            case 2:
                String selection = "_user_id= ? AND show_in_history = ?";
                String[] selectionArgs;
                try {
                    AuthManager.getInstance();
                    selectionArgs = new String[]{String.valueOf(AuthManager.getUserId(getActivity())), "1"};
                } catch (AuthManager.AuthException e) {
                    throw new IllegalStateException("Odd, should not be able to arrive here if not authenticated");
                }
                return new android.support.v4.content.CursorLoader(getActivity(), UrlsTable.CONTENT_URI, null, selection, selectionArgs, "created DESC limit 1");
            default:
                throw new InvalidParameterException("Unexpected loaderId=" + loaderId);
        }
    }

    @Override
    public final void onLoaderReset(final android.support.v4.content.Loader loader) {
        // A reset loader leaves no data, so the card falls back to the empty state.
        bindCursor(null);
    }

    /**
     * Replaces the bound record with the cursor's first row, or null, and skips all view work when
     * the short URL, creation time and starred flag are all unchanged. Nothing happens while getActivity()
     * is null or finishing.
     */
    private void bindCursor(final Cursor cursor) {
        if ((getActivity() == null) || getActivity().isFinishing()) return;

        // The old values are captured before url is replaced; -1 and null stand for no record.
        long oldCreated = url == null ? -1 : url.createdAt;

        String oldShortUrl = url == null ? null : url.shortUrl;
        String oldLongUrl = url == null ? null : url.longUrl;
        boolean oldStarred = (url != null) && url.starred;
        boolean hadPreviousUrl = (url != null);

        if ((cursor != null) && cursor.moveToFirst()) {
            url = new UrlRecord(getActivity(), cursor);
        } else {
            url = null;
        }

        long newCreated = url == null ? -1 : url.createdAt;

        String newShortUrl = url == null ? null : url.shortUrl;
        String newLongUrl = url == null ? null : url.longUrl;
        boolean newStarred = (url != null) && url.starred;
        // This is false whenever either side is null, so a change to or from no record always goes
        // on to update the views.
        boolean sameShortUrl = (oldShortUrl != null) && (newShortUrl != null) && oldShortUrl.equals(newShortUrl);

        // Only the short URL, creation time and starred flag are compared. For example, a row
        // whose click count alone changed returns here and the card is not rebound.
        if (sameShortUrl && (newCreated == oldCreated) && (newStarred == oldStarred)) {
            return;
        }

        thumbnailView.setImageDrawable(
                UrlActions.resolvePlaceholderDrawable(
                        getActivity(),
                        url,
                        R.drawable.ic_card_url_preview_large_flexible,
                        R.drawable.ic_card_url_preview_large_flexible_reverse
                )
        );

        boolean animate = false;
        if (url == null) {
            contentView.setEnabled(false);
            // Computed before setWebViewMode changes the mode. The overlay fade runs only when
            // leaving a non-IDLE state while resumed, and the switch to IDLE itself is not
            // animated.
            animate = (webViewMode != WebViewMode.IDLE) && isResumed();
            setWebViewMode(WebViewMode.IDLE, false);
        } else {
            contentView.setEnabled(true);
            UrlActions.bindUrlCard(
                    url,
                    getActivity(),
                    shortUrlView,
                    longUrlView,
                    starredView,
                    createdView,
                    clicksView,
                    overflowView,
                    this,
                    R.menu.fragment_most_recent_url
            );

            boolean sameLongUrl = false;
            if ((oldLongUrl != null) && (newLongUrl != null) && oldLongUrl.equals(newLongUrl)) {
                sameLongUrl = true;
            }

            // If the preview is already loading, failed or loaded for the same long URL, the
            // method returns here and skips both the reload and the card animation. In IDLE, the
            // same long URL still reloads.
            if ((webViewMode == WebViewMode.LOADING) && sameLongUrl)
                return;

            if ((webViewMode == WebViewMode.ERROR) && sameLongUrl)
                return;

            if ((webViewMode == WebViewMode.LOADED) && sameLongUrl)
                return;

            setWebViewMode(WebViewMode.LOADING, isResumed());

            // animate the card only when it shows a different url than before
            animate = !(hadPreviousUrl && sameShortUrl) && isResumed();
        }

        if (animate) {
            // The overlay is reset to visible and fully opaque before each fade, since the
            // previous run ended by hiding it.
            crackBottomView.setVisibility(View.VISIBLE);
            crackBottomView.setAlpha(1);

            // Built once; the fade-slide animation on contentView starts together with the overlay
            // fade, and the overlay is hidden when the fade ends.
            if (cardAnimator == null) {
                cardAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.fade_out_on_card_appear);
                cardAnimator.setTarget(crackBottomView);
                cardAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(final Animator animator) {
                        FadeSlideAnimatorFactory factory = new FadeSlideAnimatorFactory();
                        factory.createAnimator(contentView, 0).start();
                    }

                    @Override
                    public void onAnimationEnd(final Animator animator) {
                        crackBottomView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(final Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(final Animator animator) {
                    }
                });
            }
            // Cancelling first makes a running animation start over from the beginning.
            cardAnimator.cancel();
            cardAnimator.start();
        } else {
            if (cardAnimator != null) {
                // A non-animated bind stops any running overlay fade; cancelling an Animator also
                // fires onAnimationEnd, which hides the overlay.
                cardAnimator.cancel();
            }
        }
    }

    /**
     * Refresh thumbnail forces an animated reload of the preview; every other item is handled by
     * UrlActions with the current record.
     */
    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        if (item.getItemId() == R.id.popup_refresh_thumbnail) {
            setWebViewMode(WebViewMode.LOADING, true);
            return true;
        }

        return UrlActions.handleOverflowItem(getActivity(), url, item);
    }

    /**
     * IDLE means no record is bound; the other three modes describe the preview of a bound record.
     */
    enum WebViewMode {
        IDLE,
        LOADING,
        LOADED,
        ERROR,
    }

    /**
     * Built with a null handler, so onChange runs on a binder thread; it only posts to
     * refreshHandler, which does the reload on that handler's thread.
     */
    final class UrlObserver extends ContentObserver {
        public UrlObserver() {
            super(null);
        }

        @Override
        public void onChange(final boolean selfChange) {
            super.onChange(selfChange);

            // Removing any pending message before sending collapses a burst of changes into one
            // reload. For example, three notifications before the handler runs give one
            // loadMostRecentUrl call.
            refreshHandler.removeMessages(0);
            refreshHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Static and holding only a weak reference, so a queued message does not keep the fragment
     * reachable; once the fragment is collected, messages are ignored. Only what = 0 is expected.
     */
    static final class RefreshHandler extends Handler {
        private final WeakReference<MostRecentUrlFragment> fragmentRef;

        RefreshHandler(final MostRecentUrlFragment fragment) {
            super();
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public final void handleMessage(final Message msg) {
            super.handleMessage(msg);

            MostRecentUrlFragment fragment = fragmentRef == null ? null : fragmentRef.get();

            if (fragment == null) return;

            switch (msg.what) {
                case 0:
                    fragment.loadMostRecentUrl();
                    break;

                default:
                    throw new InvalidParameterException("Unexpected message=" + msg.what);
            }
        }
    }
}
