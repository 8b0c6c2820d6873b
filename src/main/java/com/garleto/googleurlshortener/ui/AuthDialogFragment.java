package com.garleto.googleurlshortener.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.auth.TokenFetchTask;

/**
 * Displays account authentication progress.
 */
public final class AuthDialogFragment extends ProgressDialogFragment {

  public enum AuthResult {
    SUCCESS,
    ACTION_REQUIRED_ACCOUNT_NOT_FOUND,
    ACTION_REQUIRED_GOOGLE_PLAY_SERVICES_UNAVAILABLE,
    ACTION_REQUIRED_USER_RECOVERABLE_EXCEPTION,
    ERROR_AUTHENTICATION,
    ERROR_IO,
  }

  public interface AuthListener {

    /**
     * @param result the result of the task.  {@link android.util.Pair#first} is
     *               one of {@link com.garleto.googleurlshortener.ui.AuthDialogFragment.AuthResult}.
     */
    void onAuthResult(final Pair<AuthResult, Object> result);
  }

  private static final String KEY_ACCOUNT_NAME = "KEY_ACCOUNT_NAME";

  public TokenFetchTask authTask;
  public AuthListener listener;

  /**
   * The dialog is created not cancelable. The e-mail is kept with the arguments and handed to
   * authTask.execute in b(Bundle).
   */
  public static AuthDialogFragment newInstance( final String email ) {
    final AuthDialogFragment fragment = new AuthDialogFragment();
    final Bundle arguments = ProgressDialogFragment.createArguments( R.string.sign_in_dialog, false );
    arguments.putString( KEY_ACCOUNT_NAME, email );
    fragment.f( arguments );
    return fragment;
  }

  /**
   * Set the authentication task to execute.
   * @param task the task.
   */
  public final void setAuthTask(final TokenFetchTask task) {
    // Must happen before b(Bundle) runs, or the task is never executed and s_() dismisses the
    // dialog. A null task throws NullPointerException on the next line.
    this.authTask = task;
    this.authTask.listener = this;
  }

  @Override
  public final void a( final Activity activity ) {
    super.a( activity );
    // Only the activity is accepted; a host that does not implement AuthListener fails
    // immediately.
    if (activity instanceof AuthListener) {
      this.listener = (AuthListener)activity;
    } else {
      throw new IllegalStateException(
          "Activity must implement fragment's AuthenticateFragmentListener." );
    }
  }

  @Override
  public final void b( final Bundle savedInstanceState ) {
    super.b( savedInstanceState );

    M = true;
    if (authTask != null) {
      authTask.execute(q.getString(KEY_ACCOUNT_NAME));
    }
  }

  @Override
  public final Dialog a( final Bundle savedInstanceState ) {
    final Dialog dialog = super.a(savedInstanceState);
    // Touches outside never close this dialog.
    dialog.setCanceledOnTouchOutside(false);
    return (dialog);
  }

  @Override
  public final void g() {
    // Clear the dismiss message before the view is destroyed.
    if (f_3 != null) {
      if (M) {
        f_3.setDismissMessage(null);
      }
    }
    super.g();
  }

  @Override
  public final void onDismiss(final DialogInterface dialog) {
    super.onDismiss(dialog);

    // Any way of closing the dialog cancels the task.
    if (authTask != null) {
      authTask.cancel(true);
    }
  }

  @Override
  public final void s_() {
    super.s_();
    // Without a task there is nothing to wait for, so the dialog closes at once.
    if (authTask == null) {
      c(); // Dismiss immediately.
    }
  }

}
