/*
 * Provides a base DialogFragment that shows an indeterminate ProgressDialog whose message string
 * resource and cancelable flag come from the arguments Bundle built by createArguments. A
 * non-cancelable dialog also swallows the back key. Subclasses extend this and may retain their
 * instance across recreation.
 */
package com.garleto.googleurlshortener.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

/**
 * Base progress dialog fragment.
 */
public class ProgressDialogFragment extends DialogFragment {

  private static final String KEY_STRING_RES_ID = "key_string_res_id";
  private static final String KEY_CANCELABLE = "key_cancelable";

  public static Bundle createArguments(final int progressTextId, final boolean cancelable) {
    final Bundle arguments = new Bundle();
    arguments.putInt(KEY_STRING_RES_ID, progressTextId);
    arguments.putBoolean(KEY_CANCELABLE, cancelable);
    return (arguments);
  }

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    final ProgressDialog progressDialog = new ProgressDialog(getActivity());
    // A missing key means cancelable, which is the opposite default to AlertDialogFragment.
    final boolean cancelable = getArguments().getBoolean(KEY_CANCELABLE, true);
    progressDialog.setMessage(getString(getArguments().getInt(KEY_STRING_RES_ID)));
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(cancelable);
    // Set on both the dialog and the fragment, since DialogFragment applies its own cancelable
    // flag to the dialog it manages.
    setCancelable(cancelable);

    if (!cancelable) {
      progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
          // Returning true consumes the event, so back presses never reach the dialog; other keys
          // are passed on.
          return (keyCode == KeyEvent.KEYCODE_BACK);
        }
      });
    }

    return (progressDialog);
  }

  @Override
  public void onDestroyView() {
    // Clear the dismiss message before the view is destroyed.
    if (getDialog() != null) {
      // A retained fragment outlives its view on recreation; clearing the dismiss message stops
      // the dialog's teardown from dismissing, and so removing, the fragment.
      if (getRetainInstance()) {
        getDialog().setDismissMessage(null);
      }
    }
    super.onDestroyView();
  }

}
