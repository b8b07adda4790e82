/*
 * Shows a titled list dialog with two share choices for a picture URI and reports the tapped
 * choice to the parent fragment. The Factory stores the URI as a string and an optional label in
 * the arguments Bundle. onCreateDialog reads them back and builds the two rows. On a tap,
 * dispatchShareOption passes the row index and the parsed URI to the parent's
 * onShareOptionSelected. The dialog must be shown as a child of a fragment that implements
 * OnShareOptionSelectionListener.
 */
package com.selrodor.live.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.fragment.app.DialogFragment;

import com.selrodor.live.StringRes;

public final class ShareOptionsDialog extends DialogFragment {
    public static final Factory FACTORY = new Factory();

    private static final void dispatchShareOption(ShareOptionsDialog shareDialog, Uri picture, DialogInterface dialog, int which) {
        OnShareOptionSelectionListener listener = (OnShareOptionSelectionListener) shareDialog.getParentFragment();
        // With no parent fragment, getParentFragment returns null and the tap ends in
        // IllegalStateException rather than being ignored.
        if (listener != null) {
            // which is the row index: 0 for the first row (custom or default label), 1 for the
            // generic share row.
            listener.onShareOptionSelected(which, picture);
        } else {
            throw new IllegalStateException("Parent fragment should implement OnShareOptionSelectionListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // make sure that we got all required arguments

        Bundle arguments = getArguments();

        // Arguments are present when the dialog was built through Factory.newInstance.
        if (arguments == null) {
            throw new IllegalStateException("Mandatory arguments were missed");
        }

        // parse picture URI
        Uri picture = Uri.parse(arguments.getString("arg:uri"));
        Context context = requireContext();
        // create and fill list adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_item);
        // If shareText was null, getString falls back to the default resource string, so the first
        // row still gets a label.
        adapter.add(arguments.getString("arg:share_text", context.getString(StringRes.selfie_cam_share_dialog_videoboard)));
        adapter.add(context.getString(StringRes.selfie_cam_share_dialog_share));

        return new AlertDialog.Builder(context)
                .setTitle(StringRes.selfie_cam_share_dialog_title)
                .setAdapter(adapter, (dialog, which) -> dispatchShareOption(ShareOptionsDialog.this, picture, dialog, which))
                .create();
    }

    public interface OnShareOptionSelectionListener {
        void onShareOptionSelected(int option, Uri cuePicture);
    }

    public static final class Factory {


        public final ShareOptionsDialog newInstance(Uri picture, String shareText) {
            ShareOptionsDialog dialog = new ShareOptionsDialog();
            Bundle arguments = new Bundle(2);
            // put picture URI to the bundle
            arguments.putString("arg:uri", picture.toString());
            arguments.putString("arg:share_text", shareText);
            dialog.setArguments(arguments);
            return dialog;
        }

        private Factory() {
        }

    }

}
