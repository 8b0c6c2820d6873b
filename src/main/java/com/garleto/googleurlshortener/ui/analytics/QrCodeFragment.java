/*
 * Shows a short URL's QR code in a reveal dialog as a swipeable pager of color variants, with save
 * and share buttons. onCreateView reads the record from the arguments, builds the pager, and
 * starts one background render. The render callback stores the bitmap and notifies the adapter,
 * and the pages then read the bitmap through getBitmap. A failed or cancelled render sets a flag
 * that is reported only while resumed, which is why onResume checks it again. The current page's
 * color is saved on pause and used to reselect that page on the next open.
 */
package com.garleto.googleurlshortener.ui.analytics;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.log.AnalyticsEvent;
import com.garleto.googleurlshortener.log.AnalyticsReporter;
import com.garleto.googleurlshortener.model.UrlRecord;
import com.garleto.googleurlshortener.util.AppUtils;
import com.garleto.googleurlshortener.util.PrefsHelper;
import com.garleto.googleurlshortener.reveal.RevealDialog;
import com.garleto.googleurlshortener.reveal.RevealFragment;

import java.security.InvalidParameterException;

/**
 * Fragment rendering of a given {@link UrlRecord}'s QR code and allowing to share and save it.
 */
public class QrCodeFragment extends RevealFragment implements QrPageFragment.BitmapProvider {

    private static final String TAG = AppUtils.logTagOf(QrCodeFragment.class);

    /**
     * Argument key under which newInstance stores the record and onCreateView reads it back.
     */
    private static final String EXTRA_URL_POJO = "EXTRA_URL_POJO";

    private UrlRecord urlPojo;
    private int primaryColor;
    private ViewPager viewPager;
    private Bitmap qrBitmap;
    private Button saveButton;
    private Button shareButton;
    private QrCodeAsyncTask renderTask;
    private QrPagerAdapter adapter;
    /**
     * Set by either failure callback and never cleared, so a failure that arrives while paused is
     * still reported on the next resume.
     */
    private boolean renderFailed = false;

    /**
     * The record travels as a Serializable argument so it survives fragment recreation;
     * onCreateView reads getArguments without a null check, so the fragment has to be built here.
     */
    public static QrCodeFragment newInstance(UrlRecord urlPojo) {
        QrCodeFragment f = new QrCodeFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_URL_POJO, urlPojo);
        f.setArguments(args);
        return f;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        primaryColor = android.support.v4.content.ContextCompat.getColor(getContext(), R.color.theme_primary);
    }

    @Override
    public final RevealDialog createRevealDialog() {
        return new RevealDialog(getContext());
    }

    @SuppressLint("InflateParams")
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        urlPojo = (UrlRecord) getArguments().getSerializable(EXTRA_URL_POJO);
        if (savedInstanceState != null) {
            // Re-attach the context after the state was restored
            urlPojo.context = getContext();
        }
        View rootView = LayoutInflater.from(getActivity())
                .inflate(R.layout.fragment_qr_code, null, false);

        // Prepare image pager
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        viewPager.setPageTransformer(false, new QrPageTransformer());
        adapter = new QrPagerAdapter(getActivity(), getChildFragmentManager());

        // Keeps two pages alive on each side of the current one, so neighbours are already built
        // when swiping and get refreshed when the bitmap arrives.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
        int margin = getResources().getDimensionPixelSize(R.dimen.qr_code_pager_margin);
        viewPager.setPageMargin(margin + 2);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // The end color is the next page's color, except on the last page, which has no next
            // page and uses its own color with no blend; with ten colors, position 9 takes page
            // 9's color as is.
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                // Blend action colors
                int color = adapter.getColor(position == QrPagerAdapter.COLORS.length - 1 ? position : position + 1);

                if (position < QrPagerAdapter.COLORS.length - 1) {
                    // Page 0 holds color value 0 (black, drawn untinted), so the theme primary
                    // color stands in as the blend start, e.g. position=0, offset=0.5 gives
                    // halfway between primary and page 1's color.
                    int startColor = position == 0 ? primaryColor : adapter.getColor(position);
                    color = AppUtils.blendColors(startColor, color, offset);
                }

                // Index 1 of getCompoundDrawables is the top drawable; it and the text of both
                // buttons are tinted with the blended color.
                saveButton.getCompoundDrawables()[1].setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                saveButton.setTextColor(color);
                shareButton.getCompoundDrawables()[1].setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                shareButton.setTextColor(color);
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Prepare buttons
        View buttonRow = rootView.findViewById(R.id.button_row);

        saveButton = (Button) buttonRow.findViewById(R.id.action_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareOrSave(QrCodeExportDialogFragment.QrExportAction.SAVE);
            }
        });

        shareButton = (Button) buttonRow.findViewById(R.id.action_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareOrSave(QrCodeExportDialogFragment.QrExportAction.SHARE);
            }
        });

        // Prepare rendering task
        renderTask = new QrCodeAsyncTask(new QrCodeAsyncTask.QrCodeCallback() {

            @Override
            public void onQrCodeCancelled() {
                // A cancelled render is treated like an error; the toast and dismissal only happen
                // if the fragment is resumed at the time.
                renderFailed = true;
                showRenderError();
            }

            @Override
            public void onQrCodeReady(Bitmap bitmap, Uri file) {
                // Kept for getBitmap, which each page calls from refresh.
                qrBitmap = bitmap;
                // Notify the pager so that its pages refresh with the new bitmap
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError() {
                renderFailed = true;
                showRenderError();
            }
        });

        // Select the page of the last used color, or the first one.
        if (savedInstanceState == null) {
            // The saved value is a color, not a page index, because page order comes from the
            // adapter's shuffled map; the loop looks for the page whose mapped color matches. A
            // stored 0 (nothing saved, or the black page saved on pause) leaves index 0.
            int prefsColor = PrefsHelper.getInt(getActivity(), "SettingsActivity",
                    R.string.key_qr_code_default_color, 0);
            int index = 0;
            if (prefsColor != 0) {
                int[] colors = QrPagerAdapter.COLORS;
                for (int i = 0; i < colors.length; i++) {
                    // Same value as adapter.getColor(i).
                    if (colors[adapter.positions[i]] == prefsColor) {
                        index = i;
                        break;
                    }
                }
            }
            // Jumps without a scroll animation; this runs only on a fresh creation, while a
            // restored ViewPager keeps its own position.
            viewPager.setCurrentItem(index, false);
        }

        // Only one bitmap is rendered, in Color.BLACK at the qr_code_size dimension; each page
        // shows that same bitmap through its own color filter.
        renderTask.execute(new QrCodeAsyncTask.QrCodeTaskParams[]{QrCodeAsyncTask.createParams(
                urlPojo.shortUrl,
                getResources().getDimensionPixelSize(R.dimen.qr_code_size),
                0,
                Color.BLACK,
                0L,
                null)});
        return rootView;
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Re-checks a failure recorded earlier, when isResumed() may have been false, so it is still
        // reported now.
        showRenderError();
    }

    /**
     * Saves the color rather than the index so that onCreateView can find the page by value.
     */
    @Override
    public final void onPause() {
        super.onPause();

        // Save current color
        PrefsHelper.putInt(getActivity(), "SettingsActivity",
                R.string.key_qr_code_default_color, adapter.getColor(viewPager.getCurrentItem()));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Stops a render still in flight so its callbacks don't act on this fragment afterwards. Not
        // on pause: nothing would start it again on resume.
        if (renderTask != null && !renderTask.isCancelled()) {
            // Passing true lets the task interrupt its running thread rather than only skip its
            // result.
            renderTask.cancel(true);
        }
    }

    private void showRenderError() {
        if (isResumed() && renderFailed) {
            AppUtils.showToast(getString(R.string.qr_code_render_error));
            dismissReveal();
        }
    }

    /**
     * @return the tag this fragment should be added using
     */
    public static String fragmentTag(UrlRecord urlRecord) {
        // The tag depends only on the record's title, so records with equal titles share a tag.
        return QrCodeFragment.class.getSimpleName() + "_" + urlRecord.title;
    }

    @Override
    public final Bitmap getBitmap() {
        return qrBitmap;
    }

    private void shareOrSave(QrCodeExportDialogFragment.QrExportAction action) {
        // The reveal dialog is closed before the export dialog opens on the activity's fragment
        // manager.
        dismissReveal();

        // The adapter gives 0 for the first page, so Color.BLACK is used instead for both the
        // export and the reported hex color.
        int color = viewPager.getCurrentItem() == 0 ? Color.BLACK : adapter.getColor(viewPager.getCurrentItem());

        QrCodeExportDialogFragment.newInstance(urlPojo.shortUrl, color, action)
                .show(getActivity().getSupportFragmentManager(), QrCodeExportDialogFragment.class.getSimpleName());

        AnalyticsEvent.EventAction eventAction;
        // Maps the export action to its analytics event; any other action throws before anything
        // is reported.
        switch (action) {
            case SHARE:
                eventAction = AnalyticsEvent.EventAction.UI_SHARE_QR_CODE;
                break;
            case SAVE:
                eventAction = AnalyticsEvent.EventAction.UI_SAVE_QR_CODE;
                break;
            default:
                throw new InvalidParameterException("Unexpected action=" + action);
        }
        // The event carries the exported color as a hex string.
        AnalyticsReporter.getInstance().reportEvent(
                AnalyticsEvent.uiEvent(
                        eventAction,
                        AnalyticsEvent.EventSource.UI_WITH_COLOR,
                        AppUtils.toHexColor(color))
        );
    }

    @Override
    public final View getRevealContainer() {
        return getView();
    }

    @Override
    public final View getRevealView() {
        // Returns null until the view exists, for example if the reveal is asked for before
        // onCreateView has run.
        View fragmentView = getView();
        if (fragmentView == null) {
            return null;
        }
        return fragmentView.findViewById(R.id.content);
    }
}
