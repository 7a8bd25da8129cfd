/*
 * Shows the ID and name of the manager's editing user by appending them to the label text from the
 * layout. On confirmation (the OK button or F3) it removes that user from the manager's list, sets
 * the changed flag, discards the editing user and returns to FRAGMENT_ACCOUNT_LIST. onAttach must
 * run first to cache the context, the manager and the editing user. Keys go through onKey, and
 * only ACTION_DOWN events for the mapped codes are consumed.
 */
package jp.dradania.ht.accounteditor;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import jp.dradania.ht.activeauthenticateuser.UserAccountInfo;

/**
 * Confirmation screen for deleting the editing user. Back keeps the editing user; Cancel discards
 * it and returns to FRAGMENT_ACCOUNT_LIST.
 */
public class FormDelete extends Fragment implements View.OnKeyListener, View.OnClickListener {
    // Log
    public static final String TAG = "FormDelete";
    // UI
    private Button buttonFormDelOK;
    private Button buttonFormCancel;
    private TextView textDeleteUserID;
    private TextView textDeleteUserName;

    // member
    public Context context;
    public UserAccountManager userAccountManager;
    public UserAccountInfo editingUser;

    /********************** Override Method list **********************/
    // -- Fragment Lifecycle
    // $onAttach       : リスナークラスにfragmentのコンテキストをバインド
    // $onCreateView   : fragmentのビューを生成してリスナーを定義
    // $onResume       : 再開
    // $onPause        : 終了

    // -- 各種リスナ系
    // $onKey          : ハードアクションキー(テンキー)
    // $onClick        : ソフトアクションキー(ボタン)

    /********************** Method list **********************/
    // function $function_xxx     : ボタン押下処理本体


    /**
     * リスナークラスにfragmentのコンテキストをバインドするメソッド
     */
    @Override
    public void onAttach(Context _context) {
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
        View rootView = inflater.inflate(R.layout.form_delete, container, false);

        // ファンクションキー設定
        rootView.setFocusableInTouchMode(true);
        // Both focus flags plus requestFocus let the root view, which has no input field, receive
        // the function keys.
        rootView.setFocusable(true);
        rootView.setOnKeyListener(this);
        rootView.requestFocus();

        // 削除ユーザーID
        textDeleteUserID = (TextView)rootView.findViewById(R.id.deleteUserId);
        // 削除ユーザー名
        textDeleteUserName = (TextView)rootView.findViewById(R.id.deleteUserName);

        // 決定ボタン
        buttonFormDelOK = (Button)rootView.findViewById(R.id.buttonFormOK);
        buttonFormDelOK.setOnClickListener(this);
        // 取消ボタン
        buttonFormCancel = (Button)rootView.findViewById(R.id.buttonFormCancel);
        buttonFormCancel.setOnClickListener(this);

        // Appends to the label text from the layout. For example, a label "ID: " and user ID "u01"
        // give "ID: u01". The views are inflated fresh on every onCreateView, so the text does not
        // build up. When no editing user exists, the else branch cancels straight back to the list
        // while the view is still being created.
        if (editingUser != null) {
            // 削除ユーザーID、ユーザー名を設定
            String strText = textDeleteUserID.getText().toString();
            textDeleteUserID.setText(strText + editingUser.getUserID());
            strText = textDeleteUserName.getText().toString();
            textDeleteUserName.setText(strText + editingUser.getUserName());
        } else {
            // 一覧に戻る
            function_cancel();
        }

        return rootView;
    }


    /**
     * 再開するメソッド
     */
    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * 終了するメソッド
     */
    @Override
    public void onPause() {
        super.onPause();
    }


    /************************** ボタンクリック **************************/
    /**
     * ボタンクリックリスナー
     * @param view 対象ビュー
     */
    @Override
    public void onClick(View view) {
        // The layout wires no Back button; going back is possible only through the Back, Clear and
        // F2 keys.
        if (view == buttonFormCancel) {
            function_cancel();
        }
        if (view == buttonFormDelOK) {
            function_del_ok();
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
        // Unlike FormComplete, unhandled keys and non-DOWN actions return false here, so they stay
        // available to other handlers.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            // アクション判定
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_CLEAR:
                case KeyEvent.KEYCODE_F2:           // F2: 戻る
                    function_back();
                    break;

                case KeyEvent.KEYCODE_F1:           // F1: 取消
                    function_cancel();
                    break;

                case KeyEvent.KEYCODE_F3:           // F3: 決定
                    function_del_ok();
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
     * 取消ボタンを押した場合の関数
     */
    public void function_cancel() {
        // Besides Cancel, this is also called from onCreateView when no editing user exists.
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
     * 決定ボタンを押した場合の関数
     */
    public void function_del_ok() {
        // 一覧から対象項目を削除する
        userAccountManager.removeEditUserFromList(editingUser);
        // The user is removed through the editingUser cached at attach. The flag is set next, and
        // deleteEditingUser comes only after both, the same order FormComplete uses when saving.
        userAccountManager.setIsChangedFlag();

        // 画面遷移の前に、内部のデータを削除する
        userAccountManager.deleteEditingUser();
        ((MainActivity)context).onFragmentChangeRequest(MainActivity.FRAGMENT_ACCOUNT_LIST);

    }

}
