/*
 * The password step of the account-editing wizard: it collects a password and its confirmation,
 * validates them, and stores a hash on the user being edited before moving to the NFC step. Where
 * the flow allows, a blank password skips the step instead. onAttach pulls the shared
 * UserAccountManager, the editing user and the authenticate mode from the host MainActivity.
 * Validation errors are never shown here; they are posted as messages to the manager's handler,
 * which MainActivity turns into alert dialogs. onResume and onPause drive setUserVisibleHint,
 * which clears both fields each time the form becomes visible.
 */
package jp.dradania.ht.accounteditor;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import jp.dradania.ht.activeauthenticateuser.UserAccountInfo;

/**
 * One listener object serves both the on-screen buttons (onClick) and hardware keys (onKey), so
 * each action is reachable either way and both paths call the same function_* methods.
 */
public class FormPassword extends Fragment implements View.OnKeyListener, View.OnClickListener {
    public static final String TAG = "FormPassword";
    public Context context;
    public UserAccountManager userAccountManager;
    public UserAccountInfo editingUser;
    /**
     * Overwritten in onAttach with the activity's mode, so this default matters only before the
     * fragment is attached.
     */
    private int nAuthMode=3;
    private EditText editPassword;
    private EditText editConfirmPassword;
    private Button   buttonFormClear;
    private Button   buttonFormBack;
    private Button   buttonFormNext;
    private Button   buttonFormCancel;
    /**
     * bUserVisibleHint holds the visibility last applied by setUserVisibleHint, and
     * bAccessUIEnable is true only between onResume and onPause.
     */
    public boolean bUserVisibleHint=false;
    public boolean needReUserVisibleHint = true;
    public boolean bAccessUIEnable=false;


    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach");
        super.onAttach(context);

        this.context = context;
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here.
        userAccountManager = ((MainActivity) context).getUserAccountManager();
        // Re-read on every attach, so the form always works on whichever user the manager is
        // editing at that moment rather than on one from an earlier visit.
        editingUser = userAccountManager.getEditingUser();

        nAuthMode = ((MainActivity) context).getAuthenticateMode();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View root = inflater.inflate(R.layout.form_password, container, false);
        // The root is made focusable and given the key listener so that F1, F2, F3 and back reach
        // onKey even when neither text field holds focus.
        root.setFocusableInTouchMode(true);
        root.setFocusable(true);
        root.setOnKeyListener(this);
        root.requestFocus();
        editPassword = (EditText)root.findViewById(R.id.editPassword);
        editConfirmPassword = (EditText)root.findViewById(R.id.editConfirmPassword);

        buttonFormClear = (Button)root.findViewById(R.id.buttonFormClear);
        buttonFormClear.setOnClickListener(this);
        buttonFormBack = (Button)root.findViewById(R.id.buttonFormBack);
        buttonFormBack.setOnClickListener(this);
        buttonFormNext = (Button)root.findViewById(R.id.buttonFormNext);
        buttonFormNext.setOnClickListener(this);
        buttonFormCancel = (Button)root.findViewById(R.id.buttonFormCancel);
        buttonFormCancel.setOnClickListener(this);

        // Key events go to the focused view, so the text fields need the same listener or the
        // function keys would be lost while typing.
        editPassword.setOnKeyListener(this);
        editConfirmPassword.setOnKeyListener(this);

        // Focus starts on the password field, overriding the root's request a few lines above.
        editPassword.requestFocus();

        return root;
    }

    @Override public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // The flag must be set before the call, or setUserVisibleHint would only log "wait" and
        // the fields would not be cleared.
        bAccessUIEnable = true;
        setUserVisibleHint(true);
    }
    @Override public void onPause () {
        Log.d(TAG, "onPause");
        // Hiding runs while bAccessUIEnable is still true; with the two lines in the other order,
        // the hide would be ignored.
        setUserVisibleHint(false);
        bAccessUIEnable = false;
        super.onPause();
    }
    @Override public void onDestroy () {
        Log.d(TAG, "onDestroy");
        bAccessUIEnable = false;
        // Resetting the hint means the next onResume sees a change from false to true and runs
        // showPreparation again.
        bUserVisibleHint = false;
        super.onDestroy();
    }
    public void onClick(View v) {
        if (v == buttonFormClear) {
            function_clear();
        }
        if (v == buttonFormBack) {
            function_back();
        }
        if (v == buttonFormNext) {
            function_next();
        }
        if (v == buttonFormCancel) {
            function_cancel();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only key-down is handled, so each press fires once; key-up and unlisted keys return
        // false, which lets the text fields still receive ordinary typing.
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_F1: // Cancel
                    function_cancel();
                    return true;
                case KeyEvent.KEYCODE_F3: // Next/Skip
                    function_next();
                    return true;
                case KeyEvent.KEYCODE_F2:     // Back
                case KeyEvent.KEYCODE_CLEAR:  // Back
                case KeyEvent.KEYCODE_BACK:   // Back
                    function_back();
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        Log.d(TAG, "setUserVisibleHint " + isVisibleToUser);
        if( bAccessUIEnable == true)
        {
            // Acts only on a change, so repeated calls with the same value run showPreparation or
            // hidePreparation at most once per transition.
            if (bUserVisibleHint != isVisibleToUser) {
                bUserVisibleHint = isVisibleToUser;
                if (bUserVisibleHint) {
                    showPreparation();
                } else {
                    hidePreparation();
                }
            }
        }
        else
        {
            Log.d(TAG, "wait setUserVisibleHint");

        }
    }

    public void hidePreparation() {
        Log.d(TAG, "hidePreparation");
        if( context == null)
        {
            return;
        }

    }
    public void showPreparation() {
        Log.d(TAG, "showPreparation");
        // Launch arguments are consumed once: they are cleared right away, so later shows log "no
        // launch argument" even when the first one had arguments.
        Bundle args = getArguments();
        setArguments(null);
        if (args == null || args.isEmpty()) {
            Log.d(TAG, "no launch argument");
        }else{
            Log.d(TAG, "has launch argument");
        }

        // A null context means the fragment was never attached, so the fields are left untouched.
        if( context == null)
        {
            return;
        }
        if( editPassword!= null)
            editPassword.setText("");
        if( editConfirmPassword != null)
            editConfirmPassword.setText("");
    }
    public void initUIData() {
        function_clear();
    }
    public void function_clear() {
        if( editPassword!= null)
            editPassword.setText("");
        if( editConfirmPassword != null)
            editConfirmPassword.setText("");
    }
    public void function_cancel() {
        // The unfinished user is discarded before navigating, then the back stack is popped down
        // to the account list.
        userAccountManager.deleteEditingUser();
        ((MainActivity) context).onFragmentChangeRequest(
                MainActivity.FRAGMENT_ACCOUNT_LIST);
    }
    public void function_back() {
        ((MainActivity) context).requestBack();
    }

    /**
     * In mode 3 or 4 on a device with NFC, a blank password field calls skipForm. Every other case
     * goes through nextForm's checks. For example, mode 3 with NFC and an empty field skips, while
     * mode 3 without NFC and an empty field reaches nextForm.
     */
    public void function_next() {
        if( nAuthMode==3) {
            if( Util.hasNFC(context)) {
                // Only the password field decides the skip; text typed only into the confirmation
                // field is ignored.
                if(editPassword.getText().toString().isEmpty() == true) {
                    skipForm();
                }else {
                    nextForm();
                }
            }else {
                nextForm();
            }
        }else if( nAuthMode==4) {
            if( Util.hasNFC(context)) {
                if(editPassword.getText().toString().isEmpty() == true) {
                    skipForm();
                }else {
                    nextForm();
                }
            }else {
                nextForm();
            }
        }else {
            nextForm();
        }
    }
    public void nextForm() {
        String password = editPassword.getText().toString();
        String confirmPassword = editConfirmPassword.getText().toString();
        // The checks run in a fixed order: valid input, matching confirmation, no duplicate
        // password, half-width characters only. The first failure posts a single alert and
        // returns, and nothing is written to the editing user.
        if (Util.checkStrValid(password)&& Util.checkStrValid(confirmPassword)) {
            if (password.equals(confirmPassword)) {
                    if( userAccountManager.checkExistSamePassword(editingUser.getUserID(),password) ==true)
                    {
                        // same password already in use
                        Message msg = new Message();
                        // arg1 carries the dialog number that MainActivity's handler passes on to
                        // showAlertDialog.
                        msg.what = MainActivity.MSG_SHOW_ALERT_DIALOG;
                        msg.arg1 = AlertDialogFragment.ERROR_DIALOG_MSG_SAME_INPUT;
                        (userAccountManager.getHandler()).sendMessage(msg);
                        return;
                    }

                    if( !Util.checkOnlyHalfChars(password)) {
                        // password contains non half-width characters
                        Message msg = new Message();
                        msg.what = MainActivity.MSG_SHOW_ALERT_DIALOG;
                        msg.arg1 = AlertDialogFragment.ERROR_DIALOG_MSG_INPUT_CHAR;
                        (userAccountManager.getHandler()).sendMessage(msg);
                        return;
                    }

                    // Only the value returned by Util.encryptMD5 is stored on the user; the typed
                    // text is kept nowhere except the EditText.
                    String hashPassword = Util.encryptMD5(password);
                    editingUser.setPassword1(hashPassword);
                    // The user is written back to the manager before navigating, so the NFC step
                    // sees the new password.
                    userAccountManager.updateEditingUser(editingUser);

                    ((MainActivity) context).onFragmentChangeRequest(
                            MainActivity.FRAGMENT_NFC);
            } else {
                // password and confirmation differ
                Message msg = new Message();
                msg.what = MainActivity.MSG_SHOW_ALERT_DIALOG;
                msg.arg1 = AlertDialogFragment.ERROR_DIALOG_MSG_CONFIRM_PASS;
                (userAccountManager.getHandler()).sendMessage(msg);
            }
        } else {
            // invalid password input
            Message msg = new Message();
            msg.what = MainActivity.MSG_SHOW_ALERT_DIALOG;
            msg.arg1 = AlertDialogFragment.ERROR_DIALOG_MSG_NO_INPUT;
            (userAccountManager.getHandler()).sendMessage(msg);
        }
    }
    public void skipForm() {
        // Skipping stores an empty string as password1 rather than a hash, replacing any value set
        // on an earlier pass through this step.
        editingUser.setPassword1("");
        userAccountManager.updateEditingUser(editingUser);

        ((MainActivity) context).onFragmentChangeRequest(MainActivity.FRAGMENT_NFC);
    }

}
