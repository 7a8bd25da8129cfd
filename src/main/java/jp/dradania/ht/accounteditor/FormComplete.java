/*
 * Runs the last screen of the account form. Its one action, from the Finish button or F3, saves
 * the manager's editing user into the account list, sets the manager's changed flag, discards the
 * editing user and returns to FRAGMENT_ACCOUNT_LIST. onAttach caches the context, the manager and
 * the editing user from MainActivity, and the handler casts the context back to MainActivity to
 * request the switch.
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

import jp.dradania.ht.activeauthenticateuser.UserAccountInfo;

public class FormComplete extends Fragment implements View.OnKeyListener, View.OnClickListener {
    // Log
    public static final String TAG = "FormComplete";

    // UI
    private Button buttonFormFinish;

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
    // $function_xxx     : ボタン押下処理本体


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
        View rootView = inflater.inflate(R.layout.form_complete, container, false);

        // ファンクションキー設定
        rootView.setFocusableInTouchMode(true);
        // The root view takes focus so that hardware keys reach onKey with no other focusable
        // input on the screen.
        rootView.setOnKeyListener(this);
        rootView.requestFocus();

        // 完了ボタン
        buttonFormFinish = (Button)rootView.findViewById(R.id.buttonFormFinish);
        buttonFormFinish.setOnClickListener(this);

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
        if (view == buttonFormFinish) {
            function_finish();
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
        // Only F3 on ACTION_DOWN acts, but the method returns true for every event, so Back and
        // all other keys are consumed and do nothing on this screen.
        Log.d(TAG, "onKey");
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            // アクション判定
            switch (keyCode) {
                case KeyEvent.KEYCODE_F3:           // F3: 完了
                    function_finish();
                    break;

                default:
                    break;
            }
        }

        return true;
    }

    /**
     * 完了ボタンを押した場合の関数
     */
    public void function_finish() {
        // This call takes no argument, so it works from the editing user the manager holds. That
        // is why deleteEditingUser comes after it and not before. The changed flag is set between
        // the two steps, and the list screen is requested only after the editing user is gone.
        userAccountManager.updateEditUserToList();
        // 編集中かフラグを設定
        userAccountManager.setIsChangedFlag();
        //Temp 情報は削除
        userAccountManager.deleteEditingUser();
        // 画面遷移 (一覧画面へ)
        ((MainActivity)context).onFragmentChangeRequest(MainActivity.FRAGMENT_ACCOUNT_LIST);
    }
}
