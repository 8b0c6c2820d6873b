/*
 * Robolectric tests that open the QR code of a short URL from the analytics screen, then check
 * what it shows, saves and shares. setUp signs in, gets a short URL from the test server and
 * launches AnalyticsActivity on that URL with "+" appended. It then waits for the card to load and
 * points external storage at a new directory. Each test opens the QR code through openQrCode,
 * clicks the fragment's save or share button, and waits for the resulting toast or started
 * chooser. Bitmaps and exported PNGs are decoded back with ZXing and compared to the short URL, so
 * content is checked rather than exact pixels.
 */
package com.garleto.googleurlshortener.ui.analytics;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garleto.googleurlshortener.AppTestSupport;
import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.StartApp;
import com.garleto.googleurlshortener.ui.CardFooterExpandCollapseView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 9: the QR code of a short URL, opened from its analytics screen, saved to the gallery and
 * shared; the colour pages it is exported in, and no external storage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class QrCodeJobTest {
    private static final String EMAIL = "user@example.com";

    /**
     * JUnit runs this rule's setup and teardown around each test; the tests only use its shorten
     * method to get a short URL the analytics screen can load.
     */
    @Rule
    public final AppTestSupport.ServerRule server = new AppTestSupport.ServerRule();
    /**
     * Set in setUp and shared by every test and helper.
     */
    private AnalyticsActivity analytics;
    private String shortUrl;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.signIn(EMAIL);
        shortUrl = server.shorten(EMAIL, "https://example.org/page");
        // The data URI is the short URL followed by "+", and setClass pins the intent to
        // AnalyticsActivity, so no intent resolution is involved.
        analytics = (AnalyticsActivity) StartApp.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(shortUrl + "+"))
                .setClass(AppTestSupport.app(), AnalyticsActivity.class));
        // The wait below then covers only the fragment reaching its loaded state.
        AppTestSupport.runStartedServices();
        // The recycler must have at least one child, because openQrCode reads child 0 as the URL
        // card.
        AppTestSupport.waitFor(() -> fragment().mode == AnalyticsFragment.Mode.LOADED
                && fragment().recyclerView.getChildCount() > 0);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The nanoTime suffix gives every test its own empty directory, which is what lets the
        // save check expect exactly one file.
        ShadowEnvironment.addExternalDir("sdcard-" + System.nanoTime()); // an empty card each test
    }

    @Test
    public void qrCodeShownSavedAndShared() throws Exception {
        QrCodeFragment qr = openQrCode();
        ImageView shown = qr.getView().findViewById(R.id.pager).findViewById(R.id.qr_code);
        // The image view must hold the same bitmap the fragment reports.
        assertEquals(qr.getBitmap(), ((BitmapDrawable) shown.getDrawable()).getBitmap());
        assertEquals(shortUrl, decode(qr.getBitmap()));

        // Save: a PNG in the first external media folder, of the size set in the settings.
        PreferenceManager.getDefaultSharedPreferences(analytics).edit()
                .putString(analytics.getString(R.string.settings_qr_code_size_key), "256").apply();
        qr.getView().findViewById(R.id.action_save).performClick();
        // Saving finishes off the click path, so the toast text is the signal that the file
        // exists.
        AppTestSupport.waitFor(() -> analytics.getString(R.string.qr_code_saved_to_gallery)
                .equals(ShadowToast.getTextOfLatestToast()));
        // Saved files go under the first external media directory, in a subfolder named by the
        // external_storage_root_dir resource.
        File[] saved = new File(analytics.getExternalMediaDirs()[0],
                analytics.getString(R.string.external_storage_root_dir)).listFiles();
        assertEquals(1, saved.length);
        BufferedImage png = ImageIO.read(saved[0]);
        assertEquals(256, png.getWidth());
        assertEquals(shortUrl, decode(png));

        // Share: a PNG in the shared cache folder, handed to the app the user picks.
        openQrCode().getView().findViewById(R.id.action_share).performClick();
        // Peeking leaves the intent in the queue, so the get on the next line still returns it.
        AppTestSupport.waitFor(() -> shadowOf(analytics).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(analytics).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        File shared = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // Shared files go to ".shared" under the external cache directory, not to the gallery
        // folder used by save.
        assertEquals(new File(analytics.getExternalCacheDir(), ".shared"), shared.getParentFile());
        assertTrue(new File(shared.getParentFile(), ".nomedia").exists());
        // For a short URL ending in "/abc123" the name must look like "googl_abc123-" followed by
        // 8 digits, an underscore, 6 digits and ".png".
        assertTrue(shared.getName(), shared.getName().matches(
                "googl_" + shortUrl.substring(shortUrl.lastIndexOf('/') + 1) + "-\\d{8}_\\d{6}\\.png"));
        assertEquals(shortUrl, decode(ImageIO.read(shared)));
    }

    /** The mistake the code checks: no external storage to save to. */
    @Test
    public void noExternalStorageCantSave() throws Exception {
        // Storage is unmounted before the QR code is opened, so the save click finds no external
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        openQrCode().getView().findViewById(R.id.action_save).performClick();
        AppTestSupport.waitFor(() -> analytics.getString(R.string.qr_code_exporting_error)
                .equals(ShadowToast.getTextOfLatestToast()));
        // A failed save must leave no trace: not even the root folder is created.
        assertFalse(new File(analytics.getExternalMediaDirs()[0],
                analytics.getString(R.string.external_storage_root_dir)).exists());
    }

    /**
     * Black comes first and the other colours keep the order they were shuffled in once; the page
     * last exported in opens again, and the PNG is drawn in its colour.
     */
    @Test
    public void colourPageIsExportedAndRemembered() throws Exception {
        QrCodeFragment qr = openQrCode();
        ViewPager pager = qr.getView().findViewById(R.id.pager);
        QrPagerAdapter adapter = (QrPagerAdapter) pager.getAdapter();
        // The first page's colour value is 0.
        assertEquals(0, adapter.getColor(0));
        // A copy is kept because positions is compared again after the fragment is reopened.
        int[] order = adapter.positions.clone();
        int[] sorted = order.clone();
        Arrays.sort(sorted);
        // positions must be a permutation of 0..9, so there are ten pages and no colour is
        // repeated.
        assertArrayEquals(new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, sorted);
        // The page selected here is the one the saved PNG and the reopened pager are checked
        // against.
        pager.setCurrentItem(3);
        int colour = adapter.getColor(3);

        qr.getView().findViewById(R.id.action_save).performClick();
        AppTestSupport.waitFor(() -> analytics.getString(R.string.qr_code_saved_to_gallery)
                .equals(ShadowToast.getTextOfLatestToast()));
        BufferedImage png = ImageIO.read(new File(analytics.getExternalMediaDirs()[0],
                analytics.getString(R.string.external_storage_root_dir)).listFiles()[0]);
        Set<Integer> colours = new TreeSet<>();
        for (int x = 0; x < png.getWidth(); x++) {
            for (int y = 0; y < png.getHeight(); y++) {
                // Alpha is forced to full so that only RGB counts, and white pixels compare equal
                // to Color.WHITE below.
                colours.add(png.getRGB(x, y) | 0xff000000);
            }
        }
        // The QR code may use exactly two colours: white and the page colour.
        assertEquals(2, colours.size());
        colours.remove(Color.WHITE);
        int drawn = colours.iterator().next();
        // Each channel of the drawn colour must be within 7 of the selected page's colour.
        assertTrue(Math.abs(Color.red(drawn) - Color.red(colour)) < 8
                && Math.abs(Color.green(drawn) - Color.green(colour)) < 8
                && Math.abs(Color.blue(drawn) - Color.blue(colour)) < 8);

        QrCodeFragment again = openQrCode();
        ViewPager reopened = again.getView().findViewById(R.id.pager);
        // The reopened pager must start on the page last exported in, and keep the same colour
        // order.
        assertEquals(3, reopened.getCurrentItem());
        assertArrayEquals(order, ((QrPagerAdapter) reopened.getAdapter()).positions);
    }

    /** Opens the QR code from the URL card's menu and waits for it to be rendered. */
    private QrCodeFragment openQrCode() throws Exception {
        // Child 0 is the card for the URL shortened in setUp.
        UrlCard card = (UrlCard) fragment().recyclerView.getChildAt(0);
        card.findViewById(R.id.overflow).performClick();
        // Idling lets the overflow click open the footer, so its items exist before the loop
        // below.
        ShadowLooper.idleMainLooper();
        ViewGroup items = ((CardFooterExpandCollapseView) card.findViewById(R.id.expand_collapse_view)).itemsContainer;
        for (int i = 0; i < items.getChildCount(); i++) {
            Object item = items.getChildAt(i).getTag();
            // Footer rows carry their MenuItem as the view tag; only the row whose id is
            // menu_show_qr_code is clicked.
            if (item instanceof MenuItem && ((MenuItem) item).getItemId() == R.id.menu_show_qr_code) {
                items.getChildAt(i).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
        // The fragment is a child of the analytics fragment, found by the tag that
        // QrCodeFragment.fragmentTag builds from the card's URL.
        QrCodeFragment qr = (QrCodeFragment) fragment().getChildFragmentManager()
                .findFragmentByTag(QrCodeFragment.fragmentTag(card.getUrlPojo()));
        // getBitmap stays null until rendering ends; callers rely on a non-null bitmap.
        AppTestSupport.waitFor(() -> qr.getBitmap() != null);
        return qr;
    }

    private AnalyticsFragment fragment() {
        return (AnalyticsFragment) analytics.getSupportFragmentManager().findFragmentByTag("analytics_fragment_tag");
    }

    /**
     * Pixels are copied row by row with a stride equal to the width, the layout RGBLuminanceSource
     * expects.
     */
    private static String decode(android.graphics.Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return decode(bitmap.getWidth(), bitmap.getHeight(), pixels);
    }

    private static String decode(BufferedImage png) throws Exception {
        // The getRGB call fills the same row-major ARGB layout as the Android path.
        return decode(png.getWidth(), png.getHeight(),
                png.getRGB(0, 0, png.getWidth(), png.getHeight(), null, 0, png.getWidth()));
    }

    /**
     * ZXing's MultiFormatReader throws NotFoundException when no code is found, so an unreadable
     * image fails the test instead of returning text.
     */
    private static String decode(int width, int height, int[] pixels) throws Exception {
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(width, height, pixels)))).getText();
    }
}
