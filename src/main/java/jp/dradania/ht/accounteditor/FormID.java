/*
 * Runs the first step of account editing, where the user types a user ID for the account that
 * UserAccountManager holds as the one being edited. onAttach takes the manager and its editing
 * user from the hosting MainActivity, and onCreateView wires up the ID field and the three
 * buttons. onResume and onPause drive setUserVisibleHint, which refills the field from the editing
 * user each time the form becomes visible. Clicks and hardware keys both end in the function_
 * methods. function_next checks the ID, stores it and asks the activity for the user-name form.
 * function_cancel drops the editing user and returns to the account list, and function_back leaves
 * the move to the activity.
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

public class FormID extends Fragment
        implements View.OnKeyListener, View.OnClickListener {
    public static final String TAG = "FormID";

    //インナークラスのインスタンス
    public Context context;
    /**
     * Taken from the host in onAttach; every check, update and alert message in this form goes
     * through it.
     */
    public UserAccountManager userAccountManager;
    /**
     * Read once in onAttach and reused. showPreparation fills the field from it, and function_next
     * writes the accepted ID into it.
     */
    public UserAccountInfo editingUser;

    /**
     * Last value accepted by setUserVisibleHint, kept so that a repeated call with the same value
     * does nothing.
     */
    public boolean bUserVisibleHint = false; //フラグメントが表示されたかどうか
    /**
     * Guard for setUserVisibleHint: it is true only between onResume and onPause, and calls
     * outside that window are ignored.
     */
    public boolean bAccessUIEnable = false; //UI操作できるかどうか（最後にインストールさえる）

    private EditText    editUserId;
    private Button      buttonFormClear;
    private Button      buttonFormNext;
    private Button      buttonFormCancel;

    //■********************************■
    //■　アクティビティライフサイクル　　■
    //■********************************■
    @Override
    public void onAttach( Context context ) {
        Log.d(TAG, "onAttach");
        super.onAttach(context);
        this.context = context;

        //activityからインスタンスをとってくる

        userAccountManager = ( ( MainActivity ) context ).getUserAccountManager();
        // Needs the host to be MainActivity; any other host fails on the cast above.
        editingUser = userAccountManager.getEditingUser();

        return;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                   final Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        //画面データの設定
        View view = inflater.inflate(R.layout.form_userid, container, false);

        //EditイベントやKeyイベントを受け取るためにfocusableを有効にする
        view.setFocusableInTouchMode(true);
        view.setFocusable(true);
        view.setOnKeyListener(this);
        view.requestFocus();

        //ビューにオブジェクトを共有させる
        editUserId = (EditText) view.findViewById(R.id.editUserId);
        buttonFormClear = (Button) view.findViewById(R.id.buttonFormClear);
        buttonFormClear.setOnClickListener(this);
        buttonFormNext = (Button) view.findViewById(R.id.buttonFormNext);
        buttonFormNext.setOnClickListener(this);
        buttonFormCancel = (Button) view.findViewById(R.id.buttonFormCancel);
        buttonFormCancel.setOnClickListener(this);

        // The field gets the same key listener so that function keys pressed while typing still
        // reach onKey. Its requestFocus moves focus away from the root view, which requested it
        // just above.
        editUserId.setOnKeyListener(this);
        editUserId.requestFocus();//フォーカスを設定する

        //システムへビューを戻す(戻さないと表示されない)
        return view;
    }

    @Override
    public void onResume(){
        Log.d(TAG, "onResume");
        super.onResume();

        //まずはアクセスがある事を受け付け態勢
        bAccessUIEnable = true;

        // bAccessUIEnable has to be set first; otherwise setUserVisibleHint returns at its guard
        // and the field is not refilled.
        setUserVisibleHint(true);//最初にスクリーンに表示


        return;
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        // Runs before bAccessUIEnable is cleared so that the guard lets it through. With the order
        // swapped, bUserVisibleHint would stay true, and the next onResume call with true would be
        // dropped as unchanged.
        setUserVisibleHint(false);

        bAccessUIEnable = false;

        super.onPause();
        return;
    }

    @Override
    public void onDestroy(){
        Log.d(TAG, "onDestroy");

        // Puts both flags back to their starting values.
        bAccessUIEnable = false;

        bUserVisibleHint = false;

        super.onDestroy();
        return;
    }

    @Override
    public void onClick(View v) {
        // These are separate ifs, but a view equals at most one button, so each click runs one
        // action.
        if (v.equals(buttonFormClear)) {
            function_clear();
        }
        if (v.equals(buttonFormNext)) {
            function_next();
        }
        if (v.equals(buttonFormCancel)) {
            function_cancel();
        }

    }
    //■********************************■
    //■　キーイベント　　■
    //■********************************■

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning true consumes the key. Anything left false, such as ordinary characters typed
        // into editUserId, goes on to the default handling.
        boolean retVal = false;

        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN: {
                // Assumed handled; the default branch below sets it back to false for keys with no
                // action.
                retVal = true;

                switch (keyCode) {
                    case KeyEvent.KEYCODE_F1:
                        function_cancel();
                        break;
                    case KeyEvent.KEYCODE_F3:
                        function_next();
                        break;
                    case KeyEvent.KEYCODE_F2:
                    case KeyEvent.KEYCODE_CLEAR:
                    // Back-style keys are consumed and sent to the activity's requestBack, so the
                    // platform's own back handling does not run.
                    case KeyEvent.KEYCODE_BACK:

                        function_back();
                        break;
                    default:
                        retVal = false;
                        break;
                }
                break;
            }
            case KeyEvent.ACTION_UP:
                // Key-up events are never consumed, even for keys that were handled on key-down.
                retVal = false;
                break;
            default:
                retVal = false;
                break;
        }
        return retVal;
    }

    //■********************************■
    //■　準備　　■
    //■********************************■
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Overrides Fragment.setUserVisibleHint without calling super, so only this class's own
        // flags change.
        Log.d(TAG, "setUserVisibleHint " + isVisibleToUser);

        //まだUI操作ができないときは、スキップ
        if(!bAccessUIEnable) {
            Log.d(TAG, "wait setUserVisibleHint");
            return;
        }

        //同じ状態なら処理しない
        if(bUserVisibleHint == isVisibleToUser) {
            return;
        }
        // Example: onResume calls with true while the flag is false, so the flag becomes true and
        // showPreparation runs. A second call with true before onPause returns above and leaves
        // the field alone.
        bUserVisibleHint = isVisibleToUser;

        if (isVisibleToUser) {
            //フラグメントが表示される
            showPreparation();
        } else {
            //フラグメントが表示されない
            hidePreparation();
        }
        return;
    }

    /**
     * フラグメントが表示されない際の準備
     */
    public void hidePreparation(){
        Log.d(TAG, "hidePreparation");

        return;
    }

    /**
     * フラグメントが表示される際の準備
     */
    public void showPreparation(){
        Log.d(TAG, "showPreparation");

        //起動引数があれば、ローカル変数argとして取得できる
        Bundle arg = getArguments();
        //初期化
        setArguments(null);
        // The arguments are used up once: after they are cleared above, any later showPreparation
        // sees null. Their contents are only logged.
        if(arg==null || arg.isEmpty()) {
            Log.d(TAG, "no launch argument");
        }else{
            Log.d(TAG, "has launch argument");
        }

        //contextによりhidePreparation処理の途中でActivityが繋がっていなかった場合には起動できない
        if(context!=null){
            //EditingUserにUserIDがある場合には入力してあげる
            if(editingUser.getUserID()!=null && !editingUser.getUserID().isEmpty()){
                // Runs only when context was set in onAttach. A stored ID is shown after passing
                // through Util.checkCharCount with 32, and a null or empty ID leaves the field
                // blank.
                editUserId.setText(Util.checkCharCount(32, editingUser.getUserID()));
            }else{
                editUserId.setText("");
            }
        }

        return;
    }

    /**
     * 画面データの初期化
     */
    public void initUIData(){
        Log.d(TAG, "initUIData");
        // Same effect as the Clear button.
        function_clear();

        return;
    }

    //■********************************■
    //■　ファンクションボタン機能　　　　　■
    //■********************************■
    /**
     * 画面データのクリア
     */
    public void function_clear(){
        // The field exists only after onCreateView, so a call before that only logs.
        if(editUserId!=null) {
            Log.d(TAG, "editUserId clear");
            editUserId.setText("");
        }else{
            Log.d(TAG, "editUserId null");
        }

        return;
    }

    /**
     * Removes the editing user from the manager and saves nothing. This fragment's editingUser
     * field is not cleared.
     */
    public void function_cancel(){
        //編集に使っているユーザデータを削除する
        userAccountManager.deleteEditingUser();
        //キャンセルの場合は、編集中のユーザを保存したりはしない

        //初期フォームに戻す
        ((MainActivity)context).onFragmentChangeRequest(MainActivity.FRAGMENT_ACCOUNT_LIST);
        return;
    }

    public void function_back(){
        ( ( MainActivity ) context ).requestBack();

        return;
    }

    public void function_next() {
        // The checks run in order and stop at the first failure: input refused by
        // Util.checkStrValid, then characters refused by Util.checkOnlyHalfChars, then an ID that
        // checkExistSameUserID reports as already present. Each failure posts
        // MSG_SHOW_ALERT_DIALOG to the manager's handler, with the matching error code in arg1,
        // and leaves editingUser unchanged.
        String strInput = editUserId.getText().toString();

        if(!Util.checkStrValid(strInput)){
            Message message = new Message();
            message.what = MainActivity.MSG_SHOW_ALERT_DIALOG;
            message.arg1 = AlertDialogFragment.ERROR_DIALOG_MSG_NO_INPUT;
            userAccountManager.getHandler().sendMessage(message);//UIのハンドラにメッセージを送る
            return;
        }

        //ASCII以外の文字
        if(!Util.checkOnlyHalfChars(strInput)){
            Message message = new Message();
            message.what = MainActivity.MSG_SHOW_ALERT_DIALOG;
            message.arg1 = AlertDialogFragment.ERROR_DIALOG_MSG_INPUT_CHAR;
            userAccountManager.getHandler().sendMessage(message);//UIのハンドラにメッセージを送る
            return;
        }

        //同一IDを認めない
        if(userAccountManager.checkExistSameUserID(strInput)){
            Message message = new Message();
            message.what = MainActivity.MSG_SHOW_ALERT_DIALOG;
            message.arg1 = AlertDialogFragment.ERROR_DIALOG_MSG_SAME_INPUT;
            userAccountManager.getHandler().sendMessage(message);//UIのハンドラにメッセージを送る
            return;
        }


        // The ID is written only after all checks pass. It is then pushed back through
        // updateEditingUser before the move to the user-name form.
        editingUser.setUserID(strInput);
        userAccountManager.updateEditingUser(editingUser);
        ((MainActivity)context).onFragmentChangeRequest(MainActivity.FRAGMENT_USERNAME);
        return;
    }

}
