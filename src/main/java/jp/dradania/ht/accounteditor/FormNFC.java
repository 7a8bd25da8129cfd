/*
 * Runs the account-editing step that reads an NFC tag and stores a hash of the tag's ID as the
 * editing user's second password. onAttach takes the manager, the editing user, the authenticate
 * mode and a new reader callback from MainActivity. onStart asks getNFCSettings whether NFC is
 * needed at all and jumps straight to the complete form if it is not. onResume turns reader mode
 * on and onPause turns it off. A discovered tag sets hexStr and runs function_next, which checks
 * the value, stores it and moves to the complete form. The Skip, Cancel and Back buttons and the
 * function keys are the other exits.
 */
package jp.dradania.ht.accounteditor;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import jp.dradania.ht.activeauthenticateuser.UserAccountInfo;

public class FormNFC extends Fragment
        implements View.OnKeyListener, View.OnClickListener {
    public static final String TAG = "FormNFC";

    //インナークラスのインスタンス
    public Context context;

    public UserAccountManager userAccountManager;
    public UserAccountInfo editingUser;

    /**
     * Replaced from the activity in onAttach. getNFCSettings compares it with 2 and 3 to decide
     * whether NFC is used and whether Skip is offered.
     */
    private int nAuthMode = 3;
    private NfcAdapter mAdapter = null;
    /**
     * Set in onStart from getNFCSettings and cleared in onStop. startNFC and stopNFC do nothing
     * while it is false, so it must be true at onResume and still true at onPause for reader mode
     * to be turned on and then off.
     */
    private boolean mIsNeedNFC = false;
    /**
     * Technology flags passed to enableReaderMode. They are fetched from the activity only when
     * getNFCSettings reaches its end.
     */
    private int nfcTechFlags;
    /**
     * Hex form of the last tag ID, set by MyReaderCallback just before it calls function_next.
     */
    public String hexStr;
    public MyReaderCallback myReaderCallback = null;

    public boolean bUserVisibleHint = false; //フラグメントが表示されたかどうか
    /**
     * onResume calls setUserVisibleHint(true) only while this is true.
     */
    public boolean needReUserVisibleHint = true; //main->sub遷移の場合に再度setUserVisibleHintを実行するか
    public boolean bAccessUIEnable = false; //UI操作できるかどうか（最後にインストールさえる）

    private Button      buttonFormBack;
    private Button      buttonFormCancel;
    private Button      buttonFormSkip;

    //■********************************■
    //■　アクティビティライフサイクル　　■
    //■********************************■
    @Override
    public void onAttach( Context context ) {
        Log.d(TAG, "onAttach");
        super.onAttach(context);
        this.context = context;

        //activityからインスタンスをとってくる
        MainActivity activity = ( MainActivity ) context;

        userAccountManager = activity.getUserAccountManager();
        editingUser = userAccountManager.getEditingUser();

        // Read once per attach; getNFCSettings uses it at every onStart.
        nAuthMode = activity.getAuthenticateMode();
        // Created once per attach and handed to enableReaderMode each time reader mode starts.
        myReaderCallback = new MyReaderCallback();
        return;
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        //画面データの設定
        View view = inflater.inflate(R.layout.form_nfc, container, false);

        //EditイベントやKeyイベントを受け取るためにfocusableを有効にする
        view.setFocusableInTouchMode(true);
        view.setFocusable(true);
        view.setOnKeyListener(this);
        view.requestFocus();

        //ビューにオブジェクトを共有させる
        buttonFormBack = (Button) view.findViewById(R.id.buttonFormBack);
        buttonFormBack.setOnClickListener(this);
        buttonFormCancel = (Button) view.findViewById(R.id.buttonFormCancel);
        buttonFormCancel.setOnClickListener(this);
        buttonFormSkip = (Button) view.findViewById(R.id.buttonFormSkip);
        buttonFormSkip.setOnClickListener(this);
        // Hidden by default. getNFCSettings, which runs later in onStart, shows it only when
        // skipping is allowed, and onKey checks this visibility before acting on F3.
        buttonFormSkip.setVisibility(Button.INVISIBLE);

        //システムへビューを戻す(戻さないと表示されない)
        return view;
    }

    /**
     * アクティビティの表示前に呼ばれる
     *
     */
    @Override
    public void onStart(){
        super.onStart();
        Log.i(TAG, "onStart()");

        // onStart comes after onCreateView, so buttonFormSkip already exists when getNFCSettings
        // changes its visibility.
        mIsNeedNFC = getNFCSettings();
        //NFCが不要であればボタンを押した動作へ遷移させる。
        if(!mIsNeedNFC){
            // When NFC is not needed, the form is left at once for the complete form, just as if
            // Skip were pressed.
            function_skip();
        }

    }

    @Override
    public void onResume(){
        super.onResume();
        Log.i(TAG, "onResume()");
        // Reader mode is enabled on every resume and disabled in onPause, so tags are read only
        // while this form is in the foreground.
        if( mIsNeedNFC ) {
            startNFC();
        }

        //まずはアクセスがある事を受け付け態勢
        bAccessUIEnable = true;

        if(needReUserVisibleHint) {
            setUserVisibleHint(true);//最初にスクリーンに表示
        }

        return;
    }

    /**
     * アクティビティ表示終了時に呼ばれる
     */
    @Override
    public void onStop(){
        Log.i(TAG, "onStop()");
        // Because this is cleared here, onStart has to run getNFCSettings again before the next
        // onResume can start reader mode.
        mIsNeedNFC = false;
        bAccessUIEnable = true;
        // With bAccessUIEnable just set to true, the guard lets this call through. After onPause
        // left the flag false, the call sets it true and runs showPreparation, so the next
        // onResume call with true is treated as unchanged.
        setUserVisibleHint(true); //フラグを強制的にtrue

        super.onStop();
    }


    //onPause時は対となるonResume処理を行う。
    @Override
    public void onPause(){
        super.onPause();
        Log.i(TAG, "onPause()");
        // mIsNeedNFC is still true here because only onStop clears it, so disableReaderMode is
        // reached.
        stopNFC();

        // Has to come before bAccessUIEnable is cleared, or the guard would drop it.
        setUserVisibleHint(false);

        bAccessUIEnable = false;

        return;
    }

    @Override
    public void onDestroy(){
        Log.d(TAG, "onDestroy");

        bAccessUIEnable = false;

        bUserVisibleHint = false;

        super.onDestroy();
        return;
    }

    @Override
    public void onClick(View v) {
        // Every branch returns, so each click runs at most one action.
        if ( v.equals(buttonFormBack )) {
            function_back();
            return;
        }

        if ( v.equals(buttonFormCancel )) {
            function_cancel();
            return;
        }

        if ( v.equals(buttonFormSkip )) {
            function_skip();
            return;
        }

    }
    //■********************************■
    //■　キーイベント　　■
    //■********************************■

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Starts as true, so every key event not named below is consumed, including key-up and
        // keys with no action.
        boolean retVal = true;

        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN: {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_F1:
                        function_cancel();
                        break;
                    case KeyEvent.KEYCODE_F3:
                        // F3 acts as Skip only while the Skip button is shown.
                        if( buttonFormSkip.getVisibility() == Button.VISIBLE) {
                            function_skip();
                        }
                        break;
                    case KeyEvent.KEYCODE_F2:
                    case KeyEvent.KEYCODE_CLEAR:
                    case KeyEvent.KEYCODE_BACK:

                        // Not consumed, so F2, CLEAR and BACK are left to the rest of the event
                        // handling instead of being acted on here.
                        retVal = false;
                        break;
                    default:
                        retVal = true;
                        break;
                }
                break;
            }
            default:
                retVal = true;
                break;
        }

        return retVal;
    }

    //■********************************■
    //■　準備　　■
    //■********************************■
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Ignored while bAccessUIEnable is false, and a call with the current value does nothing,
        // as in the other forms.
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
        // The arguments are read once and cleared above; their contents are only logged.
        if(arg==null || arg.isEmpty()) {
            Log.d(TAG, "no launch argument");
        }else{
            Log.d(TAG, "has launch argument");
        }

        return;
    }


    //■********************************■
    //■　ファンクションボタン機能　　　　　■
    //■********************************■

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


    /**
     * An hexStr refused by Util.checkStrValid posts ERROR_DIALOG_MSG_NO_INPUT_NFC to the manager's
     * handler, and the form stays. The duplicate check then pairs hexStr with the editing user's
     * ID, so the ID entered on the earlier form has to be in editingUser already.
     */
    public void function_next() {
        //うまく取得できていなければ戻す
        if(!Util.checkStrValid(hexStr)){
            Message message = new Message();
            message.what = MainActivity.MSG_SHOW_ALERT_DIALOG;
            message.arg1 = AlertDialogFragment.ERROR_DIALOG_MSG_NO_INPUT_NFC;

            userAccountManager.getHandler().sendMessage(message);//UIのハンドラにメッセージを送る
            return;
        }
        //重複するNFCのデータ（同じユーザIDにおける）を認めない
        if(userAccountManager.checkExistSamePassword(editingUser.getUserID(),hexStr)){
            Message message = new Message();
            message.what = MainActivity.MSG_SHOW_ALERT_DIALOG;
            message.arg1 = AlertDialogFragment.ERROR_DIALOG_MSG_SAME_INPUT_NFC;
            userAccountManager.getHandler().sendMessage(message);//UIのハンドラにメッセージを送る
            return;
        }
        //MD5に変換してから入れる
        String MD5Str = Util.encryptMD5(hexStr);
        // The raw hex value is not stored; only the result of Util.encryptMD5 goes into password2.
        editingUser.setPassword2(MD5Str);
        //正常に読めた場合にはパスワード編集フォームを抜ける
        userAccountManager.updateEditingUser(editingUser);
        ((MainActivity)context).onFragmentChangeRequest(MainActivity.FRAGMENT_COMPLETE);

        return;
    }

    /**
     * Leaves password2 as it is and moves to the complete form. onStart also calls this when
     * getNFCSettings returns false.
     */
    public void function_skip() {
        ((MainActivity)context).onFragmentChangeRequest(MainActivity.FRAGMENT_COMPLETE);
        return;
    }


    //■********************************■
    //■　NFC制御　　　　　■
    //■********************************■

    private boolean getNFCSettings() {
        Log.d(TAG, "getNFCSettings");
        // When nAuthMode is 2 or Util.hasNFC is false, this returns false before the Skip button
        // or nfcTechFlags are touched, and onStart then skips the form.
        if(nAuthMode == 2){
            return false;
        }

        //端末がNFCを搭載しているか、搭載していればONかどうかの判断を行う
        if(!Util.hasNFC(context)){
            return false;
        }

        //スキップできるオプションを有効にする
        if(nAuthMode == 3
            && !(editingUser.getPassword1() == null || editingUser.getPassword1().isEmpty()))
        {
            // Skip is offered only when nAuthMode is 3 and password1 is already set. Example: mode
            // 3 with an empty password1 keeps Skip hidden, so a tag has to be read.
            buttonFormSkip.setVisibility(Button.VISIBLE);
        }
        //何もでない場合以外はNFCを有効にする
        nfcTechFlags = ( ( MainActivity ) context ).getNFCTechnologies();
        return true;
    }

    private boolean startNFC() {
        Log.i(TAG, "startNFC");

        //NFCを使わないときは抜ける
        if(!mIsNeedNFC) return false;

        //NFCアダプタの生成
        mAdapter = NfcAdapter.getDefaultAdapter(getActivity());
        // The adapter is looked up on every start and dropped in stopNFC. With no adapter, reader
        // mode stays off and the method returns false.
        if(mAdapter!=null) {
            //ReaderMode取得
            Log.i(TAG, "enableReaderMode");
            // No extras bundle is passed. Tags that match nfcTechFlags are delivered to
            // myReaderCallback.
            mAdapter.enableReaderMode(getActivity(), myReaderCallback, nfcTechFlags, null);
            return true;
        }else {
            return false;
        }
    }

    private void stopNFC() {
        Log.i(TAG, "stopNFC");

        //NFCを使わないときは抜ける
        if(!mIsNeedNFC) return;
        if(mAdapter!= null){
            //ReaderModeの終了リクエストを実行
            Log.i(TAG, "disableReaderMode");
            mAdapter.disableReaderMode(getActivity());
            // Set to null so that a second stopNFC without a new start does not disable reader
            // mode again.
            mAdapter = null;
        }
    }
    /**
     * NFCタグ読み取りイベント用コールバッククラス
     */
    public class MyReaderCallback implements NfcAdapter.ReaderCallback {

        @Override
        public void onTagDiscovered(Tag tag) {
            // Android delivers this callback off the main thread. The tag's ID bytes become
            // hexStr, which function_next then checks.
            byte[] id = tag.getId();

            hexStr = Util.convertHexString(id);

            //編集内容を保存して次へ
            function_next();
            return;
        }
    }

}
