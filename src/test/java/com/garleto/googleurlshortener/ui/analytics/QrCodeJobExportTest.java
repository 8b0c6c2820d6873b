package com.garleto.googleurlshortener.ui.analytics;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.garleto.googleurlshortener.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The QR export task's storage targets: shared PNG in the cache, and no external storage. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodeJobExportTest {
    private static final String SHORT_URL = "http://goo.gl/AbC12";

    @Test
    public void storageTargets() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppTestSupport.app();

        // Shared: a PNG of the asked size in <external cache>/.shared beside a .nomedia file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<Object> shared = export(QrCodeAsyncTask.StorageTarget.STORE_TO_STORAGE_SHARED);
        File png = new File(((Uri) shared.get(1)).getPath());
        assertEquals(new File(AppTestSupport.app().getExternalCacheDir(), ".shared"), png.getParentFile());
        assertTrue(new File(png.getParentFile(), ".nomedia").exists());
        assertTrue(png.getName().matches("googl_AbC12-\\d{8}_\\d{6}\\.png"));
        assertEquals(256, ((Bitmap) shared.get(0)).getWidth());
        assertEquals(SHORT_URL, decode(png));

        // No external storage: saving reports an error, and nothing is written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals("error", export(QrCodeAsyncTask.StorageTarget.STORE_TO_STORAGE_SAVED).get(0));
        File[] media = AppTestSupport.app().getExternalMediaDirs();
        assertTrue(media.length == 0 || media[0] == null || !new File(media[0], "UrlShortener").exists());
    }

    /** Reads a PNG back with ZXing. */
    private static String decode(File png) throws Exception {
        Bitmap bitmap;
        try (java.io.FileInputStream in = new java.io.FileInputStream(png)) {
            bitmap = android.graphics.BitmapFactory.decodeStream(in);
        }
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new com.google.zxing.MultiFormatReader().decode(new com.google.zxing.BinaryBitmap(
                new com.google.zxing.common.HybridBinarizer(new com.google.zxing.RGBLuminanceSource(
                        bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    private static List<Object> export(QrCodeAsyncTask.StorageTarget target) {
        List<Object> result = new ArrayList<>();
        new QrCodeAsyncTask(new QrCodeAsyncTask.QrCodeCallback() {
            @Override
            public void onQrCodeReady(Bitmap qrBitmap, Uri savedFileUri) {
                result.add(qrBitmap);
                result.add(savedFileUri);
            }

            @Override
            public void onError() {
                result.add("error");
            }

            @Override
            public void onQrCodeCancelled() {
                result.add("cancelled");
            }
        }).execute(new QrCodeAsyncTask.QrCodeTaskParams[]{QrCodeAsyncTask.createParams(
                SHORT_URL, 256, -1, Color.BLACK, 0L, target)});
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }
}
