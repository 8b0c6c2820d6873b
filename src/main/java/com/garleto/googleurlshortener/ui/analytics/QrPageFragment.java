package com.garleto.googleurlshortener.ui.analytics;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.garleto.googleurlshortener.R;

import java.util.Date;

/** Pager page showing the QR code in one color, with a loading animation while it renders. */
public final class QrPageFragment extends android.support.v4.app.Fragment {

    // Minimum time in milliseconds the loading animation runs before the QR code fades in
    private static final long ANIMATION_DURATION = 750L;
    /**
     * Time the loading animation was last (re)started; reset on each refresh that finds no bitmap.
     */
    private long startTime;

    private View qrWrapper;
    private ImageView qrImage;
    private ViewFlipper flipper;
    private BitmapProvider listener;

    public static QrPageFragment newInstance(final int color) {
        QrPageFragment page = new QrPageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("EXTRA_COLOR", color);

        page.setArguments(bundle);

        return page;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // The page layout's root is returned; it is not attached to the container here.
        super.onCreateView(inflater, container, savedInstanceState);
        // Init the view and loading animation
        return inflater.inflate(R.layout.fragment_qr_code_page, container, false);
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        qrWrapper = view.findViewById(R.id.qr_code_wrapper);
        qrImage = (ImageView) qrWrapper.findViewById(R.id.qr_code);
        flipper = (ViewFlipper) view.findViewById(R.id.view_flipper);

        // Apply color filters
        int color = getArguments().getInt("EXTRA_COLOR");

        // Color 0 is Color.TRANSPARENT: that page keeps the black rendering untinted. Other colors
        // use ADD, so black pixels take on the color and white stays white.
        if (color != Color.TRANSPARENT) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.ADD);
            qrImage.setColorFilter(filter);
            // Prepare loading animation filters
            int count = flipper.getChildCount();
            for (int i = 0; i < count; i++) {
                ((ImageView) flipper.getChildAt(i)).setColorFilter(filter);
            }
        }

        // Catches up on a bitmap that may have arrived before this view existed.
        refresh();
    }

    final void refresh() {
        // Early calls from the adapter are ignored.
        if (qrWrapper == null) {
            // Not created yet
            return;
        }

        // listener is always set by onAttach(Context) or that method threw, so this cannot be null here.
        Bitmap bitmap = listener.getBitmap();

        if (bitmap == null) {
            startTime = new Date().getTime();
            // Render in progress
            if (qrWrapper.getVisibility() == View.GONE) {
                // Progress is already displayed
                return;
            } else {
                // Cancels any fade still running before switching back to the loading state.
                stopAnimations();

                // Switch views
                qrWrapper.setVisibility(View.GONE);
                flipper.setVisibility(View.VISIBLE);
                flipper.startFlipping();
                flipper.setAlpha(0.1f);

                return;
            }
        } else {
            // A GONE flipper means the image is already shown; returning avoids restarting the
            // fade.
            if (flipper.getVisibility() == View.GONE) {
                // Image is already displayed
                return;
            }
            stopAnimations();

            // Not resumed: display the bitmap right away
            if (!isResumed()) {
                flipper.setVisibility(View.GONE);
                flipper.stopFlipping();
                qrWrapper.setVisibility(View.VISIBLE);
                qrWrapper.setAlpha(1.0f);
                qrImage.setImageBitmap(bitmap);
                return;
            }

            // Animation: fade in the image once the loading animation ran long enough
            long duration = new Date().getTime() - startTime;
            long startDelay = 0L;
            if (duration <= ANIMATION_DURATION) {
                startDelay = ANIMATION_DURATION - duration;
            }
            // Alpha set to 0 before becoming visible, so the image never flashes at full opacity.
            qrWrapper.setAlpha(0.0f);
            qrImage.setImageBitmap(bitmap);
            qrWrapper.setVisibility(View.VISIBLE);
            qrWrapper.animate()
                    .alpha(1.0f)
                    .setDuration(400L)
                    .setStartDelay(startDelay)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // Stop animating
                            flipper.stopFlipping();
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            flipper.setVisibility(View.GONE);
                        }
                    });
        }

    }

    private void stopAnimations() {
        // The fade is a property animation; its listener goes first, so the cancel doesn't hide the flipper.
        qrWrapper.animate().setListener(null).cancel();
        if (qrWrapper.getAnimation() != null) {
            qrWrapper.getAnimation().cancel();
        }
        if (flipper.getAnimation() != null) {
            flipper.getAnimation().cancel();
        }
    }

    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
        Object activity = getHost();
        // The parent fragment is checked before the host; if neither implements BitmapProvider the page cannot
        // get a bitmap and attaching fails.
        if (getParentFragment() instanceof BitmapProvider) {
            this.listener = (BitmapProvider) getParentFragment();
        } else if (activity instanceof BitmapProvider) {
            this.listener = (BitmapProvider) activity;
        } else {
            throw new ClassCastException("Parent MUST implement QrCodePagerFragmentHolder");
        }
    }

    public interface BitmapProvider {

        /** @return the QR code bitmap, or {@code null} if not rendered yet. */
        Bitmap getBitmap();
    }

}
