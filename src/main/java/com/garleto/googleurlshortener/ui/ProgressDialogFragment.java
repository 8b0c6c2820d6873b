package com.garleto.googleurlshortener.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.d;
import android.view.KeyEvent;

/**
 * Base progress dialog fragment.
 */
public class ProgressDialogFragment extends d {

  private static final String KEY_STRING_RES_ID = "key_string_res_id";
  private static final String KEY_CANCELABLE = "key_cancelable";

  /**
   * progressTextId must be a string resource id; it is resolved only when the dialog is built.
   */
  public static Bundle createArguments(final int progressTextId, final boolean cancelable) {
    final Bundle arguments = new Bundle();
    arguments.putInt(KEY_STRING_RES_ID, progressTextId);
    arguments.putBoolean(KEY_CANCELABLE, cancelable);
    return (arguments);
  }

  @Override
  public Dialog a(final Bundle savedInstanceState) {
    final ProgressDialog progressDialog = new ProgressDialog(k());
    // A missing key means cancelable, unlike AlertDialogFragment, which defaults to false.
    final boolean cancelable = q.getBoolean(KEY_CANCELABLE, true);
    progressDialog.setMessage(a(q.getInt(KEY_STRING_RES_ID)));
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(cancelable);
    this.c_3 = cancelable;
    if (this.f_3 != null) {
      this.f_3.setCancelable(cancelable);
    }

    if (!cancelable) {
      // Back events are consumed so Back cannot close a non-cancelable dialog; other keys pass
      // through.
      progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
          return (keyCode == KeyEvent.KEYCODE_BACK);
        }
      });
    }

    return (progressDialog);
  }

  @Override
  public void g() {
    // Clear the dismiss message before the view is destroyed.
    if (f_3 != null) {
      if (M) {
        f_3.setDismissMessage(null);
      }
    }
    super.g();
  }

}
