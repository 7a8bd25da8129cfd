/*
 * Runs the account list screen. It enables or disables the New and Update buttons from the current
 * user's role and the authentication mode, then shows the accounts through a
 * UserAccountListAdapter. Buttons and hardware keys (Back/F1 finish, F2 new, F3 update) all reach
 * the same three function_ handlers. onAttach must run before onCreateView, because it caches the
 * context, the UserAccountManager from MainActivity, the account list and the auth mode that the
 * view setup reads. New creates an editing user in the manager and asks MainActivity for
 * FRAGMENT_USERID. Finish asks MainActivity to finish only when the manager reports no changed
 * account info.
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
import android.widget.ListView;

import java.util.List;

import jp.dradania.ht.activeauthenticateuser.UserAccountInfo;

/**
 * The host Activity must be MainActivity: onAttach and the function_ handlers cast the context to
 * it, and any other host throws ClassCastException.
 */
public class AccountList extends Fragment implements View.OnKeyListener, View.OnClickListener {
    // Log
    public static String TAG = "AccountList";

    // UI
    public Button buttonMainNew;
    public Button buttonMainUpdate;
    public Button buttonMainFinish;
    public ListView listAccount;

    // member
    // 認証モード (3: 認証なし)
    private int nAuthMode = 3;
    public Context context;
    public UserAccountManager userAccountManager;
    /**
     * Filled once in onAttach. updateUserAccountListDisplay builds the adapter from this field and
     * compares its size with ACCOUNT_LIMIT.
     */
    public List<UserAccountInfo> userAccountList;
    public UserAccountListAdapter mAdapter;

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
        MainActivity mainActivity = (MainActivity)_context;
        userAccountManager = mainActivity.getUserAccountManager();
        // ユーザーアカウント情報の取得
        userAccountList = userAccountManager.getAccounts();
        nAuthMode = mainActivity.getAuthenticateMode();
    }

    /**
     * fragmentのビューを生成してリスナーを定義するメソッド
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.main, container, false);
        // ファンクションキー設定
        rootView.setFocusableInTouchMode(true);
        rootView.setOnKeyListener(this);
        rootView.requestFocus();

        // アクションキー設定
        buttonMainNew = (Button)rootView.findViewById(R.id.buttonMainNew);
        buttonMainNew.setOnClickListener(this);

        buttonMainUpdate = (Button)rootView.findViewById(R.id.buttonMainUpdate);
        buttonMainUpdate.setOnClickListener(this);

        buttonMainFinish = (Button)rootView.findViewById(R.id.buttonMainFinish);
        buttonMainFinish.setOnClickListener(this);

        // リスト表示設定
        listAccount = (ListView)rootView.findViewById(R.id.userAccountList);

        // The checks run in order. A system user enables both buttons whatever the mode. Otherwise
        // mode 3 enables both. Otherwise both stay enabled when nobody is logged in, and both are
        // disabled for a logged-in non-system user. The list refresh that follows can disable New
        // again once the account limit is reached.
        if (userAccountManager.isCurrentSystemUser()) {
            Log.d(TAG, "admin");
            // 管理アカウントだったら
            // 新規作成可能
            buttonMainNew.setEnabled(true);
            // 更新可能
            buttonMainUpdate.setEnabled(true);
        } else if (nAuthMode == 3) {
            Log.d(TAG, "no auth");
            // アカウント機能無効の場合
            buttonMainNew.setEnabled(true);
            buttonMainUpdate.setEnabled(true);
        } else {
            if (userAccountManager.getCurrentUser() == null) {
                Log.d(TAG, "not login");
                // ログインしていない場合
                // 新規作成可能
                buttonMainNew.setEnabled(true);
                buttonMainUpdate.setEnabled(true);
            } else {
                Log.d(TAG, "guest");
                // 一般アカウントでログインしているとき
                // 新規作成不可能
                buttonMainNew.setEnabled(false);
                // 更新不可能
                buttonMainUpdate.setEnabled(false);
            }
        }

        // アカウント一覧更新
        updateUserAccountListDisplay(true);

        return rootView;
    }

    /**
     * 再開するメソッド
     */
    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
    }

    /**
     * 終了するメソッド
     */
    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
    }

    /**
     * 片付け中のメソッド
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }


    /************************** キー操作 **************************/
    /**
     * ファンクションキーリスナー
     * @param keyCode キーコード
     * @param keyEvent キーイベント
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
        Log.d(TAG, "onKey " + keyEvent.toString());

        // Only ACTION_DOWN triggers a handler, so one key press acts once rather than on both down
        // and up.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "onKeydown : " + KeyEvent.keyCodeToString(keyCode));
            switch (keyCode) {
                // Back is routed to the same finish path as F1, so leaving this screen with Back
                // also goes through the changed-data check in function_finish.
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_F1:           // F1: 終了
                    function_finish();
                    break;

                case KeyEvent.KEYCODE_F2:           // F2: 新規
                    function_new();
                    break;

                case KeyEvent.KEYCODE_F3:           // F3: 更新
                    function_update();
                    break;

                default:
                    break;
            }
        }

        // Returns true for every event, including ACTION_UP and unhandled key codes, so all key
        // events reaching the root view are consumed here.
        return true;
    }

    /************************** ボタンクリック **************************/
    /**
     * ボタンクリックリスナー
     * @param view 対象ビュー
     */
    @Override
    public void onClick(View view) {
        // Compares by reference against the buttons stored in onCreateView, so it needs those
        // fields set before any click arrives.
        if (view == buttonMainNew) {
            function_new();
        } else if (view == buttonMainUpdate) {
            function_update();
        } else if (view == buttonMainFinish) {
            function_finish();
        }
    }

    /**
     * 新規ボタンを押した場合の関数
     */
    public void function_new() {
        // The editing user is created before the switch because the form fragments, such as
        // FormAuthority, read it from the manager in their onAttach.
        userAccountManager.createEditingUser();
        ((MainActivity)context).onFragmentChangeRequest(MainActivity.FRAGMENT_USERID);
    }

    /**
     * 終了ボタンを押した場合の関数
     */
    public void function_finish() {
        // When the manager reports changed account info, this method takes no further action.
        if (!userAccountManager.checkAccountInfoChanged()) {
            // 変更が無いなら、即終了する
            ((MainActivity)context).requestFinish();
        }
    }

    /**
     * 更新ボタンを押した場合の関数
     */
    public void function_update() {
        // Only delegates to the manager; this call does not rebuild the list adapter.
        userAccountManager.updateAccounts();
    }


    /**
     * ユーザーリストの表示
     * @param bFirst 初回表示が判断
     */
    private void updateUserAccountListDisplay(boolean bFirst) {
        // The limit check comes first, so it overrides the role checks. With a limit of N and N or
        // more accounts, New is disabled even for a system user. If no branch matches, New keeps
        // the state onCreateView gave it. The only call shown passes bFirst as true, from
        // onCreateView.
        if (userAccountList.size() >= UserAccountManager.ACCOUNT_LIMIT) {
            // 件数が登録可能件数を超えた場合、新規は不可能
            buttonMainNew.setEnabled(false);
        } else if (userAccountManager.isCurrentSystemUser()) {
            // 管理アカウントだったら
            // 新規作成可能
            buttonMainNew.setEnabled(true);
        } else if (nAuthMode == 3) {
            // アカウント機能無効の場合
            buttonMainNew.setEnabled(true);
        }

        // アダプターを再生成
        mAdapter = new UserAccountListAdapter(context, userAccountList, userAccountManager);

        // リストにアダプターを生成
        listAccount.setAdapter(mAdapter);
        // getCount() is one past the last index and is passed to move the selection to the end of
        // the list.
        if (bFirst) {
            // リストの末尾に移動
            listAccount.setSelection(listAccount.getCount());
        }
    }

}
