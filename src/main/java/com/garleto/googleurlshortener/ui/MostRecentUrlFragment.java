/*
 * Shows a card for the signed-in user's newest history entry, with a WebView preview of its long
 * URL. refreshData asks for loader LOADER_DATA, whose query in a(int, Bundle) returns at most one
 * row; a(Cursor) turns that row into mostRecentUrl, compares it with the previous one and rebinds
 * the card only when something changed. setWebViewMode is a small state machine over IDLE,
 * LOADING, LOADED and ERROR, driven by a(Cursor), by the WebView clients set up in
 * a(LayoutInflater, ViewGroup, Bundle) and by the overflow menu. l() registers a content observer
 * on the history URI and m() removes it.
 */
package com.garleto.googleurlshortener.ui;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.auth.AuthException;
import com.garleto.googleurlshortener.auth.AuthHelper;
import com.garleto.googleurlshortener.model.ShortUrlContract;
import com.garleto.googleurlshortener.model.ShortenedUrl;

import java.security.InvalidParameterException;

public class MostRecentUrlFragment extends Fragment
        implements android.support.v4.app.u<Cursor>, PopupMenu.OnMenuItemClickListener {

    private static final String LOG_TAG = AppUtils.getLogTag(MostRecentUrlFragment.class);

    /**
     * The one id that a(int, Bundle) accepts; any other id throws InvalidParameterException.
     */
    private static final int LOADER_DATA = 2;

    WebView webView;
    private View progressWrapper;
    View contentView;

    private View urlContentView;
    private View urlContentPlaceholder;

    // Crack view for animation when showing the card
    View crackBottomView;
    /**
     * Built on the first animated card change in a(Cursor) and reused after that; it is cancelled
     * before each restart so a new change replays it from the start.
     */
    private AnimatorSet cardAnimator;

    ProgressBar progressBar;

    private TextView shortUrlView;
    private TextView longUrlView;
    ImageView starredView;
    private TextView createdView;
    private TextView clicksView;
    private ImageView thumbnailView;
    private CardOverflowView overflowView;
    private View emptyView;
    MostRecentObserver contentObserver;
    Handler handler = new MostRecentHandler(this);

    UrlListListener callback;

    /**
     * Row currently bound to the card, or null when the user has no history. a(Cursor) snapshots
     * it before replacing it and compares old against new to skip redundant work.
     */
    ShortenedUrl mostRecentUrl;

    /**
     * Null until setWebViewMode first runs, and l() treats null as nothing shown yet.
     * setWebViewMode returns early when asked for the mode already held, so a repeated request
     * never reloads the page.
     */
    private CardViewMode viewMode = null;

    /**
     * Inflates fragment_most_recent_url, keeps references to its views, wires the listeners that
     * feed setWebViewMode and the card click actions, and returns the inflated root.
     */
    @Override
    public final View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_most_recent_url, container, false);

        contentView = view.findViewById(R.id.content);
        crackBottomView = view.findViewById(R.id.crack_bottom);
        webView = (WebView) view.findViewById(R.id.webview);
        shortUrlView = (TextView) view.findViewById(R.id.short_url);
        longUrlView = (TextView) view.findViewById(R.id.long_url);
        starredView = (ImageView) view.findViewById(R.id.starred);
        createdView = (TextView) view.findViewById(R.id.created);
        clicksView = (TextView) view.findViewById(R.id.clicks);
        overflowView = (CardOverflowView) view.findViewById(R.id.overflow);
        progressWrapper = view.findViewById(R.id.progress_wrapper);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        urlContentView = view.findViewById(R.id.url_content);
        urlContentPlaceholder = view.findViewById(R.id.url_content_placeholder);
        emptyView = view.findViewById(R.id.empty);
        thumbnailView = (ImageView) view.findViewById(R.id.url_thumbnail);


        webView.setWebViewClient(new WebViewClient());
        // The preview stays hidden until setWebViewMode shows it for LOADING or LOADED.
        webView.setVisibility(View.GONE);
        // Wide viewport plus overview mode lays the page out at its own width and zooms it out to
        // fit the card.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        final WebSettings webViewSettings = webView.getSettings();
        // Identifies the WebView as desktop Chrome on a Mac, so sites that pick a layout by user
        // agent serve their desktop page to the preview.
        final String userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_0) AppleWebKit/537.36 "
                + "(KHTML, like Gecko) Chrome/32.0.1700.77 Safari/537.36";
        webViewSettings.setUserAgentString(userAgent);
        webViewSettings.setSupportZoom(false);

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public final void onProgressChanged(final WebView view, final int progress) {
                // setWebViewMode loads about:blank before the real URL, when going IDLE and after
                // an error. Without this check the blank page reaching 100% would switch the card
                // to LOADED too early.
                if ("about:blank".equals(webView.getUrl())) {
                    return;
                }
                new StringBuilder("onWebViewLoadProgress: progress=").append(progress).append("%");
                progressBar.setProgress(progress);
                // Progress can report 100 more than once; setWebViewMode's same-mode check absorbs
                // the repeats.
                if (progress >= 100) {
                    setWebViewMode(CardViewMode.LOADED, x);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public final void onReceivedError(final WebView view, final int errorCode,
                                              final String description, final String failingUrl) {
                new StringBuilder("onWebViewLoadError: errorCode=")
                        .append(errorCode).append(" description=").append(description);

                // Swapping in about:blank drops the failed page, and the check in
                // onProgressChanged then ignores its progress events, so the card stays in ERROR.
                webView.loadUrl("about:blank");
                setWebViewMode(CardViewMode.ERROR, x);
            }
        });

        webView.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public final boolean onTouch(final View v, final MotionEvent event) {
                // Returning true consumes just the release of a touch, so the page never sees it,
                // while down and move events still reach the WebView.
                final boolean isActionUp = event.getAction() == MotionEvent.ACTION_UP;
                return isActionUp;
            }
        });

        // Disable long click in webview
        webView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public final boolean onLongClick(final View v) {
                // Returning true marks the long click as handled, so the WebView does not act on
                // it.
                return true;
            }
        });

        starredView.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(final View v) {
                // Ignored while D is null or before any row is bound, because toggleStarred is
                // given both.
                if (D != null && mostRecentUrl != null) {
                    ShortenRequestHelper.toggleStarred(D, mostRecentUrl, starredView);
                }
            }
        });

        contentView.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(final View v) {
                if (D != null && mostRecentUrl != null) {
                    // Opens the short URL, not the long one, through the listener taken in
                    // a(Activity).
                    callback.openUrl(mostRecentUrl.shortUrl);
                }
            }

        });

        return view;
    }

    @Override
    public final void a(final Activity activity) {
        super.a(activity);
        // The host must implement UrlListListener, or this cast throws ClassCastException.
        callback = (UrlListListener) activity;
    }

    /**
     * Moves the card to newViewMode and changes nothing if it is already there. IDLE shows the
     * empty view and placeholder, while ERROR, LOADED and LOADING show the URL content. The mode
     * is stored last, after the views are updated.
     */
    private void setWebViewMode(final CardViewMode newViewMode, final boolean animate) {
        if (viewMode == newViewMode) {
            return;
        }

        final CardViewMode oldViewMode = viewMode;

        new StringBuilder("setWebViewMode: ")
                .append(oldViewMode).append(" > ").append(newViewMode).append(" animate=").append(animate);

        boolean hasHistory = false;
        switch (newViewMode) {
        case ERROR:
            hasHistory = true;
            hideView(webView, animate);
            hideView(progressWrapper, animate);
            break;
        case IDLE:
            // Loading about:blank replaces the page that was showing, so the hidden preview keeps
            // no stale content.
            webView.loadUrl("about:blank");
            hideView(webView, animate);
            hideView(progressWrapper, animate);
            break;
        case LOADED:
            hasHistory = true;
            showView(webView, animate);
            hideView(progressWrapper, animate);
            break;
        case LOADING:
            hasHistory = true;
            // The blank load clears the previous page, and then the long URL starts loading.
            // LOADING needs mostRecentUrl to be non-null at this point.
            webView.loadUrl("about:blank");
            webView.loadUrl(mostRecentUrl.longUrl);
            showView(webView, animate);
            showView(progressWrapper, animate);
            // The bar restarts from 0 for each load, and onProgressChanged advances it from there.
            progressBar.setProgress(0);
            break;
        default:
            throw new InvalidParameterException("Unexpected mode=" + newViewMode);
        }

        if (hasHistory) {
            emptyView.setVisibility(View.GONE);
            urlContentView.setVisibility(View.VISIBLE);
            urlContentPlaceholder.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            urlContentView.setVisibility(View.GONE);
            urlContentPlaceholder.setVisibility(View.VISIBLE);
        }

        viewMode = newViewMode;
    }

    private void showView(final View v, final boolean animate) {
        if (!animate) {
            v.setVisibility(View.VISIBLE);
        } else {
            // The view is made visible before the fade starts so that fade_in can be seen. A new
            // animator is inflated on each call.
            v.setVisibility(View.VISIBLE);
            final AnimatorSet animator =
                (AnimatorSet) AnimatorInflater.loadAnimator(D, R.animator.fade_in);
            animator.setTarget(v);
            animator.start();
        }
    }

    private void hideView(final View v, final boolean animate) {
        if (!animate) {
            v.setVisibility(View.GONE);
        } else if (v.getVisibility() == View.VISIBLE) {
            final AnimatorSet animator =
                (AnimatorSet) AnimatorInflater.loadAnimator(D, R.animator.fade_out);
            animator.setTarget(v);
            animator.addListener(new Animator.AnimatorListener() {

                @Override
                public final void onAnimationStart(final Animator animator) {
                }

                @Override
                public final void onAnimationRepeat(final Animator animator) {
                }

                @Override
                public final void onAnimationEnd(final Animator animator) {
                    // GONE is set only after the fade finishes, so the view keeps its layout space
                    // while it fades.
                    v.setVisibility(View.GONE);
                }

                @Override
                public final void onAnimationCancel(final Animator animator) {
                }
            });

            animator.start();
        }
    }

    @Override
    public final void c(final Bundle savedInstanceState) {
        super.c(savedInstanceState);
    }

    /**
     * Starts the query only when h() is true and AuthHelper reports a signed-in user. Otherwise
     * a(null) clears the card to the empty state.
     */
    final void refreshData() {
        if (h()) {
            AuthHelper.load();
            if (AuthHelper.isAuthenticated(D)) {
                // Passes LOADER_DATA and this fragment on, then returns before reaching the
                // a(null) fallback below.
                D.b().b(LOADER_DATA, null, this);
                return;
            }
        }
        a((Cursor) null);
    }

    @Override
    public final void m() {
        super.m();

        // The null check and the reset let m() run more than once and let l() register a new
        // observer next time, so this class keeps at most one registration.
        if (contentObserver != null) {
            D.getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
    }

    @Override
    public final void l() {
        super.l();
        if (viewMode == null) {
            // No data loaded, show empty
            a((Cursor) null);
        }

        if (contentObserver == null) {
            contentObserver = new MostRecentObserver(this);
            // The true flag also matches URIs below CONTENT_URI, so changes to single rows reach
            // the observer.
            D.getContentResolver().registerContentObserver(ShortUrlContract.CONTENT_URI, true,
                    contentObserver);
        }

        // Reloads on each l(), even when the observer was already registered.
        refreshData();
    }

    /**
     * Builds the one loader this fragment uses: rows of the signed-in user with show_in_history =
     * 1, newest first. Appending limit 1 to the sort order caps the result at one row, so
     * a(Cursor) reads just the first.
     */
    @Override
    public final android.support.v4.a.n<Cursor> a(final int id, final Bundle args) {
        final android.support.v4.a.n<Cursor> loader;
        switch (id) {
        case LOADER_DATA:
            try {
                AuthHelper.load();
                loader = new android.support.v4.a.g(D, ShortUrlContract.CONTENT_URI,
                        "_user_id= ? AND show_in_history = ?",
                        new String[] {
                            String.valueOf(AuthHelper.getUserId(D)),
                            "1"
                        },
                        "created DESC limit 1");
            } catch (final AuthException e) {
                // refreshData asks for this loader only after isAuthenticated succeeds, so an
                // AuthException here is reported as an illegal state.
                throw new IllegalStateException("Odd, should not be able to arrive here if not "
                        + "authenticated");
            }
            break;
        default:
            throw new InvalidParameterException("Unexpected loaderId=" + id);
        }
        return loader;
    }

    /**
     * Resets the card through the same path as an empty result.
     */
    @Override
    public final void h_() {
        a((Cursor) null);
    }

    /**
     * Binds the newest row, or shows the empty state for a null or empty cursor. Example: the old
     * row has id 5 and is not starred, and the new row has id 5, the same URLs, and is starred.
     * The starred flag differs, so the thumbnail and card are rebound. With viewMode LOADED and
     * the same long URL, the method then returns before reloading the page or playing the crack
     * animation.
     */
    @Override
    public final void a(final Cursor data) {
        // Returns without touching any views while D is null or finishing.
        if (D == null || D.isFinishing()) {
            return;
        }

        // Snapshot of the previous row, taken before mostRecentUrl is replaced, with -1 and null
        // standing for no row.
        final long oldId = mostRecentUrl == null ? -1 : mostRecentUrl.id;
        final String oldShortUrl = mostRecentUrl == null ? null : mostRecentUrl.shortUrl;
        final String oldLongUrl = mostRecentUrl == null ? null : mostRecentUrl.longUrl;
        final boolean oldStarred = mostRecentUrl != null && mostRecentUrl.starred;
        final boolean hasHistory = mostRecentUrl != null;

        if (data == null || !data.moveToFirst()) {
            mostRecentUrl = null;
        } else {
            mostRecentUrl = new ShortenedUrl(D, data);
        }

        final long newId = mostRecentUrl == null ? -1 : mostRecentUrl.id;
        final String newShortUrl = mostRecentUrl == null ? null : mostRecentUrl.shortUrl;
        final String newLongUrl = mostRecentUrl == null ? null : mostRecentUrl.longUrl;
        final boolean newStarred = mostRecentUrl != null && mostRecentUrl.starred;
        // False whenever either side is null, so moving from or to no history always counts as a
        // change.
        final boolean sameShortUrl = oldShortUrl != null && newShortUrl != null
                && oldShortUrl.equals(newShortUrl);

        // Nothing is redrawn when the id, short URL and starred flag all match the previous row.
        if (!sameShortUrl || newId != oldId || newStarred != oldStarred) {
            // Thumbnail
            thumbnailView.setImageDrawable(ShortenRequestHelper.getThumbnail(D, mostRecentUrl,
                    R.drawable.ic_card_url_preview_large_flexible,
                    R.drawable.ic_card_url_preview_large_flexible_reverse));

            final boolean animate;
            if (mostRecentUrl == null) {
                // No url data? Show the empty view
                contentView.setEnabled(false);
                // There is no animation when the card was already empty; otherwise the value
                // follows x. The switch to IDLE itself is never animated.
                animate = viewMode == CardViewMode.IDLE ? false : x;
                setWebViewMode(CardViewMode.IDLE, false);
            } else {
                contentView.setEnabled(true);
                ShortenRequestHelper.bindCard(mostRecentUrl, D,
                        shortUrlView, longUrlView, starredView, createdView,
                        clicksView, overflowView, this,
                        R.menu.fragment_most_recent_url);

                final boolean sameLongUrl = oldShortUrl != null && newLongUrl != null
                        && oldLongUrl.equals(newLongUrl);
                // These three early returns skip both the reload and the crack animation when the
                // same long URL is already loading, has failed or is shown.
                if (viewMode == CardViewMode.LOADING && sameLongUrl) {
                    // There is already request of the same url in progress
                    return;
                }
                if (viewMode == CardViewMode.ERROR && sameLongUrl) {
                    // There is already an error message displayed
                    return;
                }
                if (viewMode == CardViewMode.LOADED && sameLongUrl) {
                    // Same url already loaded, keep showing it
                    return;
                }

                // Reloads the preview for a new or changed long URL.
                setWebViewMode(CardViewMode.LOADING, x);

                // The crack animation plays only for a first entry or a different short URL, and
                // only when x is true.
                animate = (!hasHistory || !sameShortUrl) && x;
            }

            // Crack animation
            if (animate) {
                crackBottomView.setVisibility(View.VISIBLE);
                crackBottomView.setAlpha(1);

                // Inflated once. Its listener starts url_card_appear on the card when the crack
                // fade begins and hides the crack view when the fade ends.
                if (cardAnimator == null) {
                    cardAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(D,
                        R.animator.fade_out_on_card_appear);
                    cardAnimator.setTarget(crackBottomView);
                    cardAnimator.addListener(new Animator.AnimatorListener() {

                        @Override
                        public final void onAnimationStart(final Animator animator) {
                            contentView.startAnimation(
                                    AnimationUtils.loadAnimation(D, R.anim.url_card_appear));
                        }

                        @Override
                        public final void onAnimationRepeat(final Animator animator) {
                        }

                        @Override
                        public final void onAnimationEnd(final Animator animator) {
                            crackBottomView.setVisibility(View.GONE);
                        }

                        @Override
                        public final void onAnimationCancel(final Animator animator) {
                        }
                    });
                }
                // Cancelling first makes start replay from the beginning if a previous run is
                // still going.
                cardAnimator.cancel();
                cardAnimator.start();
            } else if (cardAnimator != null) {
                // A change without animation stops any crack animation that is still running.
                cardAnimator.cancel();
            }
        }
    }

    /**
     * Refresh thumbnail forces LOADING with animation, which reloads the long URL unless a load is
     * already in progress. All other items go to handleMenuItem with the current row, which may be
     * null.
     */
    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        final boolean result;
        switch (item.getItemId()) {
        case R.id.popup_refresh_thumbnail:
            setWebViewMode(CardViewMode.LOADING, true);
            result = true;
            break;
        default:
            result = ShortenRequestHelper.handleMenuItem(D, mostRecentUrl, item);
            break;
        }
        return result;
    }

}
