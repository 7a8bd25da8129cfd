/*
 * A modal progress dialog, shown through a static helper that stores the dialog type in the
 * fragment's arguments. onCreateDialog reads the type back to choose the message, and the
 * arguments survive the fragment being recreated.
 */
package jp.dradania.ht.accounteditor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

/**
 * Dialogによる進捗表示用クラス
 */
public class ProgressDialogFragment extends DialogFragment {
    private static final String BUNDLE_DIALOG_ID = "DIALOG_ID";
    public static final int PROGRESS_DIALOG_LOADING = 1;
    private static final String PROGRESS_DIALOG_MSG_LOADING = "now loading...";
    public static final int PROGRESS_DIALOG_UPDATE = 2;
    private static final String PROGRESS_DIALOG_MSG_UPDATE = "now update...";

    /**
     * プログレスダイアログを表示。
     */

    public static ProgressDialogFragment callShowProgressDialog(Context context, int type) {
        Bundle args = new Bundle();
        args.putInt(BUNDLE_DIALOG_ID, type);

        ProgressDialogFragment pdf = new ProgressDialogFragment();
        pdf.setArguments(args);
        // Not cancelable, so the user cannot dismiss it with back; it closes only when the
        // activity dismisses it.
        pdf.setCancelable(false);
        FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
        pdf.show(fm, "dialog");
        return pdf;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int type = getArguments().getInt(BUNDLE_DIALOG_ID);
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // A type other than 1 or 2 matches no case and gives a dialog with no message.
        switch (type) {
            case PROGRESS_DIALOG_LOADING:
                dialog.setMessage(PROGRESS_DIALOG_MSG_LOADING);
                break;
            case PROGRESS_DIALOG_UPDATE:
                dialog.setMessage(PROGRESS_DIALOG_MSG_UPDATE);
                break;
        }
        return dialog;
    }
}
