package com.garleto.googleurlshortener.ui.analytics;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.garleto.googleurlshortener.util.AppUtils;

import java.security.InvalidParameterException;

/**
 * List dialog whose click behaviour depends on the type stored in its arguments.
 */
public final class ClipboardItemsDialog extends DialogFragment {

    /**
     * Creates a new dialog fragment that displays a list of items. For type 0, clicking an item opens the
     * associated value as a link; other known types do nothing on click.
     * @param type the type of item this is.
     * @param items the items to display for each option.
     * @param itemsData the data of each item (parallel array).
     * @return a dialog fragment of this type.
     */
    public static ClipboardItemsDialog newInstance(final int type, final String[] items, final String[] itemsData) {
        // items and itemsData are parallel: itemsData must be at least as long as items, since a
        // clicked index reads both.
        final ClipboardItemsDialog dialog = new ClipboardItemsDialog();
        final Bundle args = new Bundle();
        args.putInt("EXTRA_TYPE", type);
        args.putStringArray("EXTRA_ITEMS", items);
        args.putStringArray("EXTRA_ITEMS_DATA", itemsData);
        dialog.setArguments(args);
        return dialog;
    }
    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        // A missing type reads back as 0 and so gets the open-link behaviour.
        final int type = arguments.getInt("EXTRA_TYPE");
        final String[] items = arguments.getStringArray("EXTRA_ITEMS");
        final String[] itemsData = arguments.getStringArray("EXTRA_ITEMS_DATA");
        return new AlertDialog.Builder(getActivity()).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (type) {
                    case 0:
                        final String referrer = itemsData[which];
                        // Null data entries are ignored, so an item can be listed without being
                        // clickable.
                        if (referrer != null) {
                            AppUtils.openLink(getActivity(), AppUtils.withHttpScheme(referrer));
                        }
                        return;
                    case 1:
                    case 2:
                    case 3:
                        return;
                    default:
                        // An unknown type is only detected on click, not when the dialog is
                        // created.
                        throw new InvalidParameterException("Invalid type=" + type);
                }
            }
        }).create();
    }
}
