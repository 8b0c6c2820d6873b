package com.garleto.googleurlshortener.ui.analytics;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.ui.ProgressDialogFragment;
import com.garleto.googleurlshortener.util.AppUtils;

/**
 * Displays a progress dialog that can export a QR code to the gallery or the Android Sharesheet.
 *
 * <p>Creates the QR code on-the-fly and performs file I/O. This fragment is dismissed as soon as the operation
 * completes.</p>
 */
public final class QrCodeExportDialogFragment extends ProgressDialogFragment implements QrCodeAsyncTask.QrCodeCallback {
    private static final String TAG = AppUtils.logTagOf(QrCodeExportDialogFragment.class);
    private QrCodeAsyncTask qrTask;

    @Override
    public final void onQrCodeCancelled() {

    }
    /**
     * Dismisses the dialog, then either confirms that the QR code image was saved to the gallery or calls the
     * Android Sharesheet to share it.
     * @param savedFileUri the Uri to the saved QR code image.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public final void onQrCodeReady(final Bitmap qrBitmap, final Uri savedFileUri) {
        // A missing Uri is treated as a state error, since onResume always gives the task a storage
        // target.
        dismissIfVisible();
        if (savedFileUri == null) {
            throw new IllegalStateException("Uri is null, shouldn't be.");
        }
        final Bundle args = getArguments();
        QrExportAction action = (QrExportAction) args.getSerializable(KEY_ACTION);
        switch (action) {
            case SAVE:
                AppUtils.showShortToast(getString(R.string.qr_code_saved_to_gallery));
                break;
            case SHARE:
                final Intent shareIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
                final String rawUrl = AppUtils.stripUrl(args.getString(KEY_SHORT_URL));
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.qr_code_share_subject,
                        getString(R.string.config_app_name), rawUrl));
                shareIntent.putExtra(Intent.EXTRA_STREAM, savedFileUri);
                shareIntent.setType("image/png");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Pre-21 platforms get the older flag; either way, the chosen app opens in its
                    // own document.
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                } else {
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                }
                startActivity(Intent.createChooser(shareIntent, getString(R.string.qr_code_share_dialog_title)));
                break;
            default:
                throw new IllegalArgumentException("Unexpected action=" + action);
        }
    }
    /**
     * If an error occurs, display an error toast -- then dismiss if possible.
     */
    @Override
    public final void onError() {
        AppUtils.showToast(getString(R.string.qr_code_exporting_error));
        dismissIfVisible();
    }

    /**
     * Records whether the export task is still running.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final QrCodeAsyncTask task = qrTask;
        // A finished task still counts as started; only a missing or cancelled task does not.
        final boolean started = (task != null && !task.isCancelled());
        outState.putBoolean("key_async_task_started", started);
    }

    /**
     * Describes a QR code action.
     */
    public enum QrExportAction {
        /** The QR should be shared to the Android Sharesheet. */
        SHARE,
        /** The QR should be saved to the user's gallery. */
        SAVE
    }
    static final String KEY_ACTION = "key_action";
    private static final String KEY_COLOR = "key_color";
    private static final String KEY_SHORT_URL = "key_short_url";
    public static QrCodeExportDialogFragment newInstance(final String rawShortUrl, final int color,
                                                          final QrExportAction action) {
        final QrCodeExportDialogFragment fragment = new QrCodeExportDialogFragment();
        final Bundle arguments = createArguments(R.string.qr_code_exporting, true);
        arguments.putString(KEY_SHORT_URL, rawShortUrl);
        arguments.putInt(KEY_COLOR, color);
        arguments.putSerializable(KEY_ACTION, action);
        fragment.setArguments(arguments);
        return fragment;
    }
    @Override
    public final void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }
    @Override
    public final void onResume() {
        super.onResume();
        QrCodeAsyncTask task = qrTask;
        // Does not start a second export while one is still running.
        if (task != null && !task.isCancelled()) {
            return;
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final String qrCodeSizeStr = prefs.getString(getActivity().getString(R.string.settings_qr_code_size_key), "invalid integer");
        // The preference must hold an integer string; when it is missing, the fallback makes
        // parseInt throw NumberFormatException.
        final int qrCodeSize = Integer.parseInt(qrCodeSizeStr);
        QrCodeAsyncTask.StorageTarget target;
        QrExportAction action = (QrExportAction) getArguments().getSerializable(KEY_ACTION);
        switch (action) {
            case SAVE:
                target = QrCodeAsyncTask.StorageTarget.STORE_TO_STORAGE_SAVED;
                break;
            case SHARE:
                target = QrCodeAsyncTask.StorageTarget.STORE_TO_STORAGE_SHARED;
                break;
            default:
                throw new IllegalArgumentException("Unexpected action=" + action);
        }
        qrTask = new QrCodeAsyncTask(this);
        // Margin -1 keeps the encoder's default border; 500 ms keeps the task running for at least
        // that long.
        qrTask.execute(new QrCodeAsyncTask.QrCodeTaskParams[]{QrCodeAsyncTask.createParams(
                getArguments().getString(KEY_SHORT_URL), qrCodeSize,
                -1, getArguments().getInt(KEY_COLOR), 500L, target)});

    }

    private void dismissIfVisible() {
        if (isResumed()) {
            dismiss();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        final QrCodeAsyncTask task = qrTask;
        if (task != null && !task.isCancelled()) {
            // Interrupts a running task; it then returns no result and only onQrCodeCancelled is
            // called.
            qrTask.cancel(true);
        }
    }
}
