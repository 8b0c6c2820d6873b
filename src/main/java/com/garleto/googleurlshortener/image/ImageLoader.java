package com.garleto.googleurlshortener.image;

import android.app.Activity;
import android.content.Context;

import com.bumptech.glide.c_2;
import com.bumptech.glide.g_2;
import com.bumptech.glide.j;
import com.bumptech.glide.load.b.b_2;

/**
 * Loads images given a URL.
 *
 */
public final class ImageLoader {

    /**
     * Uses the request manager from a plain Context; the Activity overload below gets its request
     * manager from g_2.a instead.
     */
    @SuppressWarnings("SameParameterValue")
    public static c_2 loadImage(Context context, String url) {
        j requestManager = g_2.b(context);

        return loadImage(requestManager, url);
    }

    public static c_2 loadImage(Activity activity, String url) {
        j requestManager = g_2.a(activity);

        return loadImage(requestManager, url);
    }

    /**
     * Both public overloads end here, so every request gets the same chain whichever way its
     * request manager was obtained.
     */
    private static c_2 loadImage(j requestManager, String url) {
        return requestManager.a(url) //
                .a(b_2.ALL) //
                .d();
    }

}
