/*
 * Shows an AlertDialog whose title, message and button labels come from the fragment's arguments,
 * and reports button clicks, cancel and dismiss to listeners found on the parent fragment or the
 * host. newInstance packs the texts and the cancelable flag into a Bundle, and onCreateDialog
 * reads them back, adding each part only when its text is non-empty. The three listener fields are
 * filled only in onAttach, and every callback is skipped while its field is null, so a host that
 * implements none of the interfaces gets a working dialog that reports nothing.
 */
package com.garleto.googleurlshortener.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.garleto.googleurlshortener.R;

/**
 * Generic alert dialog fragment.
 * <p>
 * To create new instances of this fragment, you must use the
 * {@link #newInstance(CharSequence, CharSequence, CharSequence, CharSequence, boolean)}
 * method.
 * <p>
 * For listening to clicks of the action buttons, use the {@link ButtonListener}
 * callback interface, implemented by the host activity or the parent fragment.
 */
public final class AlertDialogFragment extends DialogFragment {

  /**
   * This and the other two listeners are picked up in onAttach(Context) from the host or the parent
   * fragment, not set by callers.
   */
  public interface DismissListener {

    void onDismissed(final AlertDialogFragment dialog);

  }

  /**
   * Called from onCancel after the base class has handled the cancel, which happens for back
   * presses or outside touches on a cancelable dialog.
   */
  public interface CancelListener {

    void onCancelled(final AlertDialogFragment dialog);

  }

  /**
   * Called from the click listeners built in onCreateDialog; the dialog itself closes after a
   * button click whether or not a listener is set.
   */
  public interface ButtonListener {

    void onPositiveClicked(final AlertDialogFragment dialog);

    void onNegativeClicked(final AlertDialogFragment dialog);

  }

  // ---------------------------------------------------------------------------------
  // Static fields and methods
  // ---------------------------------------------------------------------------------

  private static final String EXTRA_TITLE = "extra_title";
  /**
   * Argument keys shared by newInstance, which writes them, and onCreateDialog, which reads them;
   * renaming one side alone silently drops that value.
   */
  private static final String EXTRA_MESSAGE = "extra_message";
  private static final String EXTRA_POSITIVE_BUTTON = "extra_positive_button";
  private static final String EXTRA_NEGATIVE_BUTTON = "extra_negative_button";
  private static final String EXTRA_NEUTRAL_BUTTON = "extra_neutral_button";
  private static final String EXTRA_CANCELABLE = "extra_cancelable";

  /**
   * The values travel in the arguments Bundle rather than in fields, so a fragment recreated by
   * the framework with its no-argument constructor still rebuilds the same dialog. A null or empty
   * title, message or button label is stored as-is and later leaves that part out, so
   * newInstance(null, "Saved", "OK", null, true) gives a dialog with only a message and a positive
   * button.
   */
  public static AlertDialogFragment newInstance(final CharSequence title,
                                                final CharSequence message,
                                                final CharSequence positiveAction,
                                                final CharSequence negativeAction,
                                                final boolean cancelable) {
    final Bundle arguments = new Bundle();
    arguments.putCharSequence(EXTRA_TITLE, title);
    arguments.putCharSequence(EXTRA_MESSAGE, message);
    arguments.putCharSequence(EXTRA_POSITIVE_BUTTON, positiveAction);
    arguments.putCharSequence(EXTRA_NEGATIVE_BUTTON, negativeAction);
    arguments.putCharSequence(EXTRA_NEUTRAL_BUTTON, null);
    arguments.putBoolean(EXTRA_CANCELABLE, cancelable);
    final AlertDialogFragment fragment = new AlertDialogFragment();
    fragment.setArguments(arguments);
    return (fragment);
  }

  // ---------------------------------------------------------------------------------
  // Members
  // ---------------------------------------------------------------------------------

  private DismissListener dismissListener;
  private CancelListener cancelListener;
  /**
   * The button listener, kept separate from the other two because one implementer receives both
   * positive and negative clicks.
   */
  private ButtonListener listener;

  // ---------------------------------------------------------------------------------
  // Overrides
  // ---------------------------------------------------------------------------------

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState ) {
    // Built on the activity with the app's dialog style, so the dialog follows that theme rather
    // than the fragment's.
    final AlertDialog.Builder builder =
        new AlertDialog.Builder(getActivity(), R.style.GusAlertDialog);
    final Bundle arguments = getArguments();
    CharSequence tempString;

    // TextUtils.isEmpty treats null and "" alike, so a missing argument and an empty one both skip
    // the setter.
    tempString = arguments.getCharSequence(EXTRA_TITLE);
    if (!TextUtils.isEmpty(tempString)) {
      builder.setTitle(tempString);
    }

    tempString = arguments.getCharSequence(EXTRA_MESSAGE);
    if (!TextUtils.isEmpty(tempString)) {
      builder.setMessage(tempString);
    }

    tempString = arguments.getCharSequence(EXTRA_POSITIVE_BUTTON);
    if (!TextUtils.isEmpty(tempString)) {
      final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // The field is read at click time, not when the dialog is built, so a listener picked up
          // by a later onAttach still receives the click.
          if (AlertDialogFragment.this.listener != null) {
            AlertDialogFragment.this.listener.onPositiveClicked(AlertDialogFragment.this);
          }
        }

      };
      builder.setPositiveButton(tempString, listener);
    }

    tempString = arguments.getCharSequence(EXTRA_NEGATIVE_BUTTON);
    if (!TextUtils.isEmpty(tempString)) {
      final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (AlertDialogFragment.this.listener != null) {
            AlertDialogFragment.this.listener.onNegativeClicked(AlertDialogFragment.this);
          }
        }

      };
      builder.setNegativeButton(tempString, listener);
    }

    tempString = arguments.getCharSequence(EXTRA_NEUTRAL_BUTTON);
    if (!TextUtils.isEmpty(tempString)) {
      final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (AlertDialogFragment.this.listener != null) {
            // There is no neutral button callback.
          }
        }

      };
      builder.setNeutralButton(tempString, listener);
    }

    // A Bundle without the key counts as not cancelable.
    final boolean cancelable = arguments.getBoolean(EXTRA_CANCELABLE, false);
    builder.setCancelable(cancelable);

    final Dialog dialog = builder.create();
    // Outside touches are disabled explicitly only in the non-cancelable case; otherwise the
    // dialog keeps its default behaviour.
    if (!cancelable) {
      dialog.setCanceledOnTouchOutside(false);
    }

    return (dialog);
  }

  @Override
  public void onCancel(final DialogInterface dialog) {
    super.onCancel(dialog);

    if (cancelListener != null) {
      cancelListener.onCancelled(this);
    }
  }

  @Override
  public void onDismiss(final DialogInterface dialog) {
    // The base class handles the dismiss first, and only then is the dismiss listener told.
    super.onDismiss(dialog);

    if (dismissListener != null) {
      dismissListener.onDismissed(this);
    }
  }

  @Override
  public void onAttach(final Context activity) {
    super.onAttach(activity);

    // For each listener the parent fragment takes precedence over the host. If neither
    // implements it, a listener found on an earlier attach is kept, because the fields are never
    // cleared here.
    final Object host = getHost();
    final Fragment parentFragment = getParentFragment();

    // instanceof is false for null, so a fragment with no parent falls straight through to the
    // host check.
    if (parentFragment instanceof ButtonListener) {
      this.listener = (ButtonListener) parentFragment;
    } else if (host instanceof ButtonListener) {
      this.listener = (ButtonListener) host;
    }

    if (parentFragment instanceof CancelListener) {
      this.cancelListener = (CancelListener) parentFragment;
    } else if (host instanceof CancelListener) {
      this.cancelListener = (CancelListener) host;
    }

    if (parentFragment instanceof DismissListener) {
      this.dismissListener = (DismissListener) parentFragment;
    } else if (host instanceof DismissListener) {
      this.dismissListener = (DismissListener) host;    }
  }

}
