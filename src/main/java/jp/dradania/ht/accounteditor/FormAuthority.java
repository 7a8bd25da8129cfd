/*
 * Edits the operation-authority text of the manager's editing user as one step of a multi-screen
 * form that MainActivity switches between. onAttach caches the context, the manager and the
 * editing user. onResume sets bAccessUIEnable and then calls setUserVisibleHint(true), which fills
 * the field from the editing user only when the visibility actually changes; onPause undoes this
 * in reverse order. function_next checks the text with Util, stores it in the editing user and
 * writes that user back to the manager. When the text has characters outside the allowed set, it
 * instead posts an alert-dialog message to the manager's handler. Keys and buttons reach the same
 * function_ handlers.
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
 * Form step for the operation authority of the editing user. Next validates the input and moves to
 * FRAGMENT_PASSWORD; Cancel discards the editing user and returns to FRAGMENT_ACCOUNT_LIST.
 */
public class FormAuthority extends Fragment implements View.OnKeyListener, View.OnClickListener {
    // Log
    public static final String TAG = "FormAuthority";
    // UI
    private Button buttonFormClear;
    private Button buttonFormBack;
    private Button buttonFormNext;
    private Button buttonFormCancel;
    private EditText editOperationAuthority;

    // member
    public Context context;
    /**
     * Obtained from MainActivity. It holds the editing user and supplies the handler that
     * function_next uses to request alert dialogs.
     */
    public UserAccountManager userAccountManager;
    // fragmentライフサイクル管理
    public boolean bUserVisibleHint = false;
    // fragment実行管理
    public boolean bAccessUIEnable = false;
    // 編集アカウント
    public UserAccountInfo editingUser;

    /********************** Override Method list **********************/
    // -- Fragment Lifecycle
    // $onAttach       : リスナークラスにfragmentのコンテキストをバインド
    // $onCreateView   : fragmentのビューを生成してリスナーを定義
    // $onResume       : 再開
    // $onPause        : 終了
    // $setUserVisibleHint   : 表示/非表示の検知

    // -- 各種リスナ系
    // $onKey          : ハードアクションキー(テンキー)
    // $onClick        : ソフトアクションキー(ボタン)

    /********************** Method list **********************/
    // $hidePreparation          : 非表示時の準備
    // $showPreparation          : 表示時の準備

    // function $function_xxx     : 処理本体
    // initUIData : ボタン初期状態にリセット


    /**
     * リスナークラスにfragmentのコンテキストをバインドするメソッド
     */
    @Override
    public void onAttach(Context _context) {
        // The editing user is read only once, here, so the manager must already hold it when this
        // fragment attaches. A null result makes showPreparation leave the field empty.
        Log.d(TAG, "onAttach");
        super.onAttach(_context);
        context = _context;
        // UserAccountManagerオブジェクトの取得
        userAccountManager = ((MainActivity)_context).getUserAccountManager();
        // ユーザーアカウント情報の取得
        editingUser = userAccountManager.getEditingUser();
    }

    /**
     * fragmentのビューを生成してリスナーを定義するメソッド
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.form_operationauthority, container, false);

        // ファンクションキー設定
        rootView.setFocusableInTouchMode(true);
        // Making the root focusable in both modes lets it take focus and receive hardware key
        // events before the EditText claims focus below.
        rootView.setFocusable(true);
        rootView.setOnKeyListener(this);
        rootView.requestFocus();

        // 操作権限設定
        editOperationAuthority = (EditText)rootView.findViewById(R.id.editOperationAuthority);

        // クリアボタン
        buttonFormClear = (Button)rootView.findViewById(R.id.buttonFormClear);
        buttonFormClear.setOnClickListener(this);

        // 戻るボタン
        buttonFormBack = (Button)rootView.findViewById(R.id.buttonFormBack);
        buttonFormBack.setOnClickListener(this);

        // 決定ボタン
        buttonFormNext = (Button)rootView.findViewById(R.id.buttonFormNext);
        buttonFormNext.setOnClickListener(this);

        // 取消ボタン
        buttonFormCancel = (Button)rootView.findViewById(R.id.buttonFormCancel);
        buttonFormCancel.setOnClickListener(this);

        // The EditText gets the same listener and takes focus last, so function keys still work
        // while the user types in the field.
        editOperationAuthority.setOnKeyListener(this);
        editOperationAuthority.requestFocus();

        return rootView;
    }


    /**
     * 再開するメソッド
     */
    @Override
    public void onResume() {
        // bAccessUIEnable must be true before setUserVisibleHint(true) is called; otherwise that
        // call is only logged and showPreparation never runs.
        Log.d(TAG, "onResume");
        super.onResume();
        // 表示可能にする
        bAccessUIEnable = true;

        // フラグメントの表示判定
        setUserVisibleHint(true);
    }


    /**
     * 終了するメソッド
     */
    @Override
    public void onPause() {
        Log.d(TAG, "onPause");

        // The hint is cleared while bAccessUIEnable is still true, so hidePreparation runs before
        // access is switched off.
        setUserVisibleHint(false);
        bAccessUIEnable = false;
        super.onPause();
    }


    /**
     * 片付け中のメソッド
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // 表示不可能にする
        bAccessUIEnable = false;
        // Resetting both flags makes the next onResume count as a change of visibility, so
        // showPreparation runs again.
        bUserVisibleHint = false;

        super.onDestroy();
    }


    /************************** ボタンクリック **************************/
    /**
     * ボタンクリックリスナー
     * @param view 対象ビュー
     */
    @Override
    public void onClick(View view) {
        // These are separate ifs, but a click comes from one view, so at most one handler runs.
        if (view == buttonFormClear) {
            function_clear();
        }
        if (view == buttonFormBack) {
            function_back();
        }
        if (view == buttonFormNext) {
            function_next();
        }
        if (view == buttonFormCancel) {
            function_cancel();
        }
    }


    /************************** キー操作 **************************/
    /**
     * ファンクションキーリスナー
     * @param keyCode キーコード
     * @param keyEvent キーイベント
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
        // アクション判定
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            // Back, Clear and F2 all go back. Unhandled keys and non-DOWN actions return false,
            // and because this listener is also on the EditText, ordinary typed characters still
            // reach the field.
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_CLEAR:
                case KeyEvent.KEYCODE_F2:           // F2: 戻る
                    function_back();
                    break;

                case KeyEvent.KEYCODE_F1:           // F1: 取消
                    function_cancel();
                    break;

                case KeyEvent.KEYCODE_F3:           // F3: 次へ
                    function_next();
                    break;
                default:
                    return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Acts only while bAccessUIEnable is true and only when the value changes. For example,
     * onResume passes true where the stored value is false, so showPreparation runs, and a second
     * true call does nothing. Calls made before onResume are only logged.
     */
    @Override
    public void setUserVisibleHint(boolean _isVisibleToUser) {
        Log.d(TAG, "setUserVisibleHint " + _isVisibleToUser);
        if (bAccessUIEnable) {
            if (bUserVisibleHint != _isVisibleToUser) {
                bUserVisibleHint = _isVisibleToUser;
                if (bUserVisibleHint) {
                    showPreparation();
                } else {
                    hidePreparation();
                }
            }
        } else {
            Log.d(TAG, "wait setUserVisibleHint");
        }
    }

    /**
     * fragmentの表示が隠される時に行う処理
     */
    public void hidePreparation() {
        Log.d(TAG, "hidePreparation");
    }

    /**
     * fragmentが表示される時に行う処理
     */
    public void showPreparation() {
        // Launch arguments are only logged and then cleared, so a later showing sees none.
        Log.d(TAG, "showPreparation");

        //launch引数の取得
        Bundle bundle = this.getArguments();
        // 引数をクリア
        this.setArguments(null);
        if ((bundle == null) || bundle.isEmpty()) {
            Log.d(TAG, "no launch argument");
        } else {
            Log.d(TAG, "has launch argument");
        }

        // Skipped when the fragment has no context. The stored authority goes through
        // Util.checkCharCount with a count of 32 before display; a null editing user or null
        // authority empties the field.
        if (context != null) {
            // 更新アカウントがある場合、画面に設定
            if ((editingUser != null) && (editingUser.getOperationAuthority() != null)) {
                editOperationAuthority.setText(Util.checkCharCount(32, editingUser.getOperationAuthority()));
            } else {
                // 無ければリセット
                editOperationAuthority.setText("");
            }
        }
    }

    /**
     * 画面データ初期化
     */
    public void initUIData() {
        // フォームリセット
        function_clear();
    }

    /**
     * クリアボタンを押した場合の関数
     */
    public void function_clear() {
        // The null check covers calls through initUIData made before onCreateView has created the
        // field.
        if (editOperationAuthority != null) {
            editOperationAuthority.setText("");
        }
    }

    /**
     * 取消ボタンを押した場合の関数
     */
    public void function_cancel() {
        // The editing user is discarded before the switch, so the list screen starts with no
        // account being edited.
        userAccountManager.deleteEditingUser();
        // 一覧画面へ
        ((MainActivity)context).onFragmentChangeRequest(MainActivity.FRAGMENT_ACCOUNT_LIST);
    }

    /**
     * 戻るボタンを押した場合の関数
     */
    public void function_back() {
        ((MainActivity)context).requestBack();
    }

    /**
     * 次へボタンを押した場合の関数
     */
    public void function_next() {
        //文字数チェック
        String authStr = editOperationAuthority.getText().toString();
        // Input that fails Util.checkStrValid is saved as an empty authority, and the flow still
        // moves on. Valid input with characters outside the allowed set stops here: the editing
        // user is left unchanged and the INPUT_CHAR_FEW_MARKS dialog is requested.
        if (Util.checkStrValid(authStr)) {
            //半角英数字と少数記号類のみ可
            if (!Util.checkOnlyHalfCharsAndFewMarks(authStr)) {
                //Error_msg
                Message msg = new Message();
                // The handler gets the MSG_SHOW_ALERT_DIALOG code in what and the
                // AlertDialogFragment ID in arg1.
                msg.what = MainActivity.MSG_SHOW_ALERT_DIALOG;
                msg.arg1 = AlertDialogFragment.ERROR_DIALOG_MSG_INPUT_CHAR_FEW_MARKS;
                userAccountManager.getHandler().sendMessage(msg);
                return ;
            } else {
                editingUser.setOperationAuthority(authStr);
            }
        } else {
            editingUser.setOperationAuthority("");
        }
        // Writes the edited user back to the manager before asking MainActivity for
        // FRAGMENT_PASSWORD.
        userAccountManager.updateEditingUser(editingUser);
        ((MainActivity)context).onFragmentChangeRequest(MainActivity.FRAGMENT_PASSWORD);
    }

}
