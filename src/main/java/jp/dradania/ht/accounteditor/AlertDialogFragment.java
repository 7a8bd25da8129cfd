/*
 * Shows an alert dialog chosen by an integer ID; the user cannot cancel it by touching outside or
 * by Back. callShowAlertDialog stores the ID in the fragment's arguments Bundle and shows the
 * fragment through the host's support FragmentManager. onCreateDialog later reads the ID back and
 * picks the title, message and button string resources. ATTENTION_DIALOG_MSG_NO_SAVE is the only
 * ID that gets two buttons, and its positive button finishes the hosting Activity. Each of the
 * other listed IDs gets a single OK button that just closes the dialog.
 */
package jp.dradania.ht.accounteditor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

/**
 * 警告ダイアログのフラグメントクラス
 */
public class AlertDialogFragment extends DialogFragment {

    // ダイアログ表示に必要な情報のキー
    private static final String BUNDLE_DIALOG_ID = "DIALOG_ID";
    // ダイアログ表示項目
    public static final int ATTENTION_DIALOG_MSG_NO_SAVE = 1;
    /**
     * Callers pass these values as dialogID. FormAuthority, for example, puts one in Message.arg1
     * and sends it to the manager's handler. Each listed ID has a case in onCreateDialog.
     */
    public static final int ERROR_DIALOG_MSG_NO_ONE_ENABLESETTING = 2;
    public static final int ERROR_DIALOG_MSG_NO_ACCOUNT = 3;
    public static final int ERROR_DIALOG_MSG_NO_INPUT = 4;
    public static final int ERROR_DIALOG_MSG_SAME_INPUT = 5;
    public static final int ERROR_DIALOG_MSG_CONFIRM_PASS = 6;
    public static final int ERROR_DIALOG_MSG_INPUT_CHAR = 7;
    public static final int ERROR_DIALOG_MSG_INPUT_CHAR_FEW_MARKS = 8;
    public static final int ERROR_DIALOG_MSG_INPUT_MARK = 9;
    public static final int ERROR_DIALOG_MSG_NO_INPUT_NFC = 10;
    public static final int ERROR_DIALOG_MSG_SAME_INPUT_NFC = 11;
    public static final int ERROR_DIALOG_MSG_NEED_NFC_ADMINACCOUNT = 12;
    public static final int ERROR_DIALOG_MSG_NEED_PASSWORD_ADMINACCOUNT = 13;

    /**
     * フラグメント表示呼び出しメソッド
     * @param context 対象フラグメントのコンテキスト
     * @param dialogID ダイアログ表示要求
     */
    public static void callShowAlertDialog(Context context, int dialogID) {
        // The ID goes into the arguments Bundle rather than a field because the FragmentManager
        // keeps arguments when it recreates the fragment, so onCreateDialog can still read it.
        Bundle args = new Bundle();
        args.putInt(BUNDLE_DIALOG_ID, dialogID);

        AlertDialogFragment fragment  = new AlertDialogFragment();
        fragment.setArguments(args);
        //画面外を押しても反応しないようにする
        fragment.setCancelable(false);
        // The context must be a FragmentActivity, or the cast throws ClassCastException. Every
        // dialog shown here uses the tag "dialog".
        fragment.show(((FragmentActivity)context).getSupportFragmentManager(), "dialog");
    }

    /* (非 Javadoc)
     * 2ボタンが必要なダイアログのリスナークラス
     */
    private class TwoButtonListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Both buttons of the two-button dialog share this listener. Only the positive (close)
            // button finishes the Activity; for the negative one the AlertDialog just dismisses
            // itself.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // 終了
                getActivity().finish();
            }
        }
    }

    /* (非 Javadoc)
     * 1ボタンのダイアログのリスナークラス
     */
    private class OneButtonListener implements DialogInterface.OnClickListener {
        /**
         * Nothing is needed here because AlertDialog dismisses itself after any button click.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            //nothing
        }
    }

    /* (非 Javadoc)
     * フラグメント表示のライフサイクル処理
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // getInt yields 0 when the key is absent, and 0 matches none of the cases below.
        int dialogID = bundle.getInt(BUNDLE_DIALOG_ID);

        int textTitle = 0;
        int textMsg = 0;
        // OK is the default positive label, so each error case only sets a title and a message.
        // The NO_SAVE case replaces it with Close and adds a Cancel label.
        int textPositiveButton = R.string.errorDialogButtonOK ;
        int textNegativeButton = 0;
        boolean needTwoButton = false;

        switch (dialogID) {
        case ATTENTION_DIALOG_MSG_NO_SAVE:
            textTitle = R.string.attentionDialogTitle;
            textMsg = R.string.attentionDialogMsgNoSave;
            textPositiveButton = R.string.attentionDialogButtonClose;
            textNegativeButton = R.string.attentionDialogButtonCancel;
            needTwoButton = true;
            break;
        case ERROR_DIALOG_MSG_NO_ONE_ENABLESETTING:
            textTitle = R.string.errorDialogTitle;
            textMsg = R.string.errorDialogMsgNoOneEnableSetting;
            break;
        case ERROR_DIALOG_MSG_NO_ACCOUNT:
            textTitle = R.string.errorDialogTitle;
            textMsg = R.string.errorDialogMsgNoAccount;
            break;
        case ERROR_DIALOG_MSG_NO_INPUT:
            textTitle = R.string.errorDialogTitle;
            textMsg = R.string.errorDialogMsgNoInput;
            break;
        case ERROR_DIALOG_MSG_SAME_INPUT:
            textTitle = R.string.errorDialogTitle;
            textMsg = R.string.errorDialogMsgSameInput;
            break;
        case ERROR_DIALOG_MSG_CONFIRM_PASS:
            textTitle = R.string.errorDialogTitle;
            textMsg = R.string.errorDialogMsgConfirmPass;
            break;
        case ERROR_DIALOG_MSG_INPUT_CHAR:
            textTitle = R.string.errorDialogTitle;
            textMsg = R.string.errorDialogMsgInputChar;
            break;
        case ERROR_DIALOG_MSG_INPUT_CHAR_FEW_MARKS:
            textTitle = R.string.errorDialogTitle;
            textMsg = R.string.errorDialogMsgInputCharAndFewMarks;
            break;
        case ERROR_DIALOG_MSG_INPUT_MARK:
            textTitle = R.string.errorDialogTitle;
            textMsg = R.string.errorDialogMsgInputMark;
            break;
        case ERROR_DIALOG_MSG_NO_INPUT_NFC:
            textTitle = R.string.errorDialogTitle;
            textMsg = R.string.errorDialogMsgNoInputNfc;
            break;
        case ERROR_DIALOG_MSG_SAME_INPUT_NFC:
            textTitle = R.string.errorDialogTitle;
            textMsg = R.string.errorDialogMsgSameInputNfc;
            break;
        case ERROR_DIALOG_MSG_NEED_NFC_ADMINACCOUNT:
            textTitle = R.string.errorDialogTitle;
            textMsg = R.string.attentionDialogMsgNeedNFCAdmin;
            break;
        case ERROR_DIALOG_MSG_NEED_PASSWORD_ADMINACCOUNT:
            textTitle = R.string.errorDialogTitle;
            textMsg = R.string.attentionDialogMsgNeedPasswordAdmin;
            break;
        default:
            textPositiveButton = 0;
            break;
        }

        // Example: dialogID 8 (INPUT_CHAR_FEW_MARKS) gives errorDialogTitle,
        // errorDialogMsgInputCharAndFewMarks and one OK button wired to a OneButtonListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(textTitle);
        builder.setMessage(textMsg);
        if (needTwoButton) {
            final TwoButtonListener listener = new TwoButtonListener();
            builder.setPositiveButton(textPositiveButton, listener);
            builder.setNegativeButton(textNegativeButton, listener);
        } else {
            final OneButtonListener listener = new OneButtonListener();
            builder.setPositiveButton(textPositiveButton, listener);
        }

        return builder.create();
    }
}
