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
   * authTask.execute in onCreate(Bundle).
   */
  public static AuthDialogFragment newInstance( final String email ) {
    final AuthDialogFragment fragment = new AuthDialogFragment();
    final Bundle arguments = ProgressDialogFragment.createArguments( R.string.sign_in_dialog, false );
    arguments.putString( KEY_ACCOUNT_NAME, email );
    fragment.setArguments( arguments );
    return fragment;
  }

  /**
   * Set the authentication task to execute.
   * @param task the task.
   */
  public final void setAuthTask(final TokenFetchTask task) {
    // Must happen before onCreate(Bundle) runs, or the task is never executed and onResume()
    // dismisses the dialog. A null task throws NullPointerException on the next line.
    this.authTask = task;
    this.authTask.dialog = this;
  }

  @Override
  public final void onAttach( final Activity activity ) {
    super.onAttach( activity );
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
  public final void onCreate( final Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );

    setRetainInstance(true);
    if (authTask != null) {
      authTask.execute(getArguments().getString(KEY_ACCOUNT_NAME));
    }
  }

  @Override
  public final Dialog onCreateDialog( final Bundle savedInstanceState ) {
    final Dialog dialog = super.onCreateDialog(savedInstanceState);
    // Touches outside never close this dialog.
    dialog.setCanceledOnTouchOutside(false);
    return (dialog);
  }

  @Override
  public final void onDestroyView() {
    // Clear the dismiss message before the view is destroyed.
    if (getDialog() != null) {
      if (getRetainInstance()) {
        getDialog().setDismissMessage(null);
      }
    }
    super.onDestroyView();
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
  public final void onResume() {
    super.onResume();
    // Without a task there is nothing to wait for, so the dialog closes at once.
    if (authTask == null) {
      dismiss(); // Dismiss immediately.
    }
  }

}
