package com.garleto.googleurlshortener.image;

import android.app.Activity;
import android.content.Context;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * Loads images given a URL.
 *
 */
public final class ImageLoader {

    /**
     * Uses the request manager from a plain Context; the Activity overload below gets its request
     * manager from Glide.with(Activity) instead.
     */
    @SuppressWarnings("SameParameterValue")
    public static DrawableRequestBuilder<String> loadImage(Context context, String url) {
        RequestManager requestManager = Glide.with(context);

        return loadImage(requestManager, url);
    }

    public static DrawableRequestBuilder<String> loadImage(Activity activity, String url) {
        RequestManager requestManager = Glide.with(activity);

        return loadImage(requestManager, url);
    }

    /**
     * Both public overloads end here, so every request gets the same chain whichever way its
     * request manager was obtained.
     */
    private static DrawableRequestBuilder<String> loadImage(RequestManager requestManager, String url) {
        return requestManager.load(url) //
                .diskCacheStrategy(DiskCacheStrategy.ALL) //
                .crossFade();
    }

}
