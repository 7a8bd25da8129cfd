/*
 * The host activity of the account editor. It binds to AuthenticateService in another package, and
 * once connected it loads the accounts, the current user, the authenticate mode and the NFC card
 * type, then shows the account list. The wizard screens are single fragment instances swapped into
 * R.id.main, each under a named back-stack entry, and onFragmentChangeRequest is the navigation
 * entry point the fragments call. UAEHandler runs on the main thread and serializes requests from
 * the fragments, the service connection and the binder callback. Saving sends every account back
 * to the service behind a progress dialog that the result callback dismisses.
 */
package jp.dradania.ht.accounteditor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import jp.dradania.ht.activeauthenticate.IAuthenticateService;
import jp.dradania.ht.activeauthenticate.IUpdateResultCallback;
import jp.dradania.ht.authenticatelibrary.AuthenticateLibrary;

public class MainActivity extends AppCompatActivity  {
    public static String TAG = "ActiveMainActivity";
    private static boolean mIsForeground = false;

    public Context context;
    /**
     * Created in onCreate on the main thread, so its messages run there; it is also handed to
     * UserAccountManager, which is how fragments post alerts and update requests.
     */
    public UAEHandler uaeHandler;
    /**
     * Each screen is created once and reused for every visit, so a fragment's fields outlive a
     * single pass through the wizard.
     */
    public AccountList accountList;
    public FormID formID;
    public FormName formName;
    public FormAuthority formAuthority;
    public FormPassword formPassword;
    public FormNFC formNFC;
    public FormComplete formComplete;
    public FormDelete formDelete;

    public FragmentManager fragmentManager;

    public UserAccountManager userAccountManager;
    /**
     * The codes UAEHandler dispatches on; for MSG_SHOW_ALERT_DIALOG and MSG_SHOW_PROGRESS_DIALOG,
     * arg1 selects which dialog to show.
     */
    public static final int MSG_VIEW_ACCOUNT_LIST           = 0;
    public static final int MSG_UPDATE_ACCOUNT_LIST         = 1;
    public static final int MSG_SHOW_ALERT_DIALOG           = 2;
    public static final int MSG_SHOW_PROGRESS_DIALOG        = 3;
    public static final int MSG_DISMISS_PROGRESS_DIALOG     = 4;
    public static final int MSG_UPDATE_ACCOUNTS             = 5;

    /**
     * Arguments to onFragmentChangeRequest; numbers outside 0 to 7 fall through the switch and do
     * nothing.
     */
    public static final int FRAGMENT_ACCOUNT_LIST   = 0;
    public static final int FRAGMENT_USERID         = 1;
    public static final int FRAGMENT_USERNAME       = 2;
    public static final int FRAGMENT_AUTHENTICATE   = 3;
    public static final int FRAGMENT_PASSWORD       = 4;
    public static final int FRAGMENT_NFC            = 5;
    public static final int FRAGMENT_COMPLETE       = 6;
    public static final int FRAGMENT_DELETE         = 7;

    public MyUpdateResultCallback myUpdateResultCallback = null;

    public ProgressDialogFragment mProgressFragment = null;

    /**
     * Kept so the death recipient can be unlinked from the same binder it was linked to.
     */
    private IBinder vxauthBinder = null;
    private AuthenticateLibrary authenticateLibrary = null;
    private IAuthenticateService iAuthenticateService = null;
    /**
     * Stays 3 until the service reports its mode, so a fragment attached before the connection
     * completes reads 3.
     */
    private int mAuthenticateMode = 3;
    private int mNFCTech = 0;
    /**
     * ServiceConnection callbacks arrive on the main thread, so this method may use the fragment
     * manager and the handler directly.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            vxauthBinder = service;
            try {
                // If the service process dies, deathRecipient.binderDied is called; when linking
                // fails, this is only logged and setup continues.
                vxauthBinder.linkToDeath(deathRecipient, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.d(TAG, "linkToDeath failed.");
            }

            iAuthenticateService = IAuthenticateService.Stub.asInterface(service);
            Log.i(getComponentName().getClassName(), "onServiceConnected");

            // A new library object is built on every connection and wired to the fresh interface
            // before any of the queries below run.
            authenticateLibrary = new AuthenticateLibrary();
            authenticateLibrary.setServiceInterface(iAuthenticateService);
            // 1.ユーザ情報の取得
            userAccountManager.setAccounts(authenticateLibrary.getUserAccounts());
            // ログインユーザを取得
            userAccountManager.setCurrentUser(authenticateLibrary.getCurrentUserID());
            // AuthenticateServiceより、認証モードを取得
            mAuthenticateMode = authenticateLibrary.getAuthenticateMode();
            Log.d(TAG, "Authenticate Mode="+mAuthenticateMode);
            // AuthenticateServiceより、NFC認証時のカード種別を取得
            mNFCTech = authenticateLibrary.getLoginNFCTechnologies();
            // 2.ユーザ一覧画面表示
            uaeHandler.sendEmptyMessage(MSG_VIEW_ACCOUNT_LIST);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the interface reference is cleared here; authenticateLibrary is dropped in
            // binderDied.
            iAuthenticateService = null;
            Log.i(getComponentName().getClassName(), "onServiceDisconnected");
        }
    };
    IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient(){
        @Override
        public void binderDied() {
            // Runs on a binder thread. Clearing authenticateLibrary turns later
            // updateAccountsToService calls into no-ops until a new connection arrives.
            if (vxauthBinder != null) {
                Log.e(TAG, "AuthenticateService is dead.");
                vxauthBinder.unlinkToDeath(this, 0);
                authenticateLibrary = null;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        context = this;
        uaeHandler = new UAEHandler();

        userAccountManager = new UserAccountManager(getApplicationContext());
        userAccountManager.setHandler(uaeHandler);

        myUpdateResultCallback = new MyUpdateResultCallback();

        accountList = new AccountList();
        formID = new FormID();
        formName = new FormName();
        formAuthority = new FormAuthority();
        formPassword = new FormPassword();
        formNFC = new FormNFC();
        formComplete = new FormComplete();
        formDelete = new FormDelete();

        fragmentManager = getSupportFragmentManager();

        // An explicit component in another package; BIND_AUTO_CREATE starts the service if it is
        // not already running.
        ComponentName componentName = new ComponentName("jp.dradania.ht.activeauthenticate", "jp.dradania.ht.activeauthenticate.AuthenticateService");
        Intent intent = new Intent();
        intent.setComponent(componentName);
        // A failed bind is only logged, and the account list then appears only through the
        // onTouchEvent fallback.
        if(!bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            Log.i(TAG, "binService Error");
        }
    }
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Pairs with the bindService call in onCreate.
        unbindService(mServiceConnection);
        iAuthenticateService = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown");

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back pops one wizard step; with an empty stack it finishes the activity and also
                // removes its task.
                if (fragmentManager.getBackStackEntryCount() != 0) {
                    Log.d(TAG, "BackStack count = " + fragmentManager.getBackStackEntryCount());
                    // popBackStack is asynchronous, so the count logged right after usually still
                    // shows the old value.
                    fragmentManager.popBackStack();
                    Log.d(TAG, "After BackStack count = " + fragmentManager.getBackStackEntryCount());
                    return true;
                }else{
                    finishAndRemoveTask();
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d(TAG, "onTouchEvent");
        // Touches reach here only when no view consumes them; with an empty back stack, for
        // example after back has popped the account list, a tap rebuilds the list.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            createAccountList();
        }
        return super.onTouchEvent(event);

    }
    public boolean createAccountList() {
        Log.d(TAG, "createAccountList");
        if( fragmentManager != null ) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.main, accountList);
            // The "AccountList" name is the target that FRAGMENT_ACCOUNT_LIST pops back to.
            fragmentTransaction.addToBackStack("AccountList");
            fragmentTransaction.commit();
            // commit is asynchronous, so this count does not yet include the new entry.
            Log.d(TAG, "BackStack count = " + fragmentManager.getBackStackEntryCount());
            return true;
        }
        return false;
    }

    public void onFragmentChangeRequest(int nextFragmentNo) {
        Log.d(TAG, "onFragmentChangeRequest " + nextFragmentNo);
        switch( nextFragmentNo) {
            case FRAGMENT_ACCOUNT_LIST:
                // With flag 0, every entry above the topmost "AccountList" is popped and the list
                // itself stays. For example, AccountList, FormID, FormName, FormAuthority,
                // FormPassword becomes just AccountList.
                fragmentManager.popBackStack("AccountList", 0);
                Log.d(TAG, "BackStack count = " + fragmentManager.getBackStackEntryCount());
                break;
            case FRAGMENT_USERID: {
                FragmentTransaction fragmentTransaction =
                        fragmentManager.beginTransaction();
                // Each wizard step adds its own entry, so back or requestBack returns to the
                // previous step.
                fragmentTransaction.replace(R.id.main, formID);
                fragmentTransaction.addToBackStack("FormID");
                fragmentTransaction.commit();
                Log.d(TAG, "BackStack count = " + fragmentManager.getBackStackEntryCount());
            }break;
            case FRAGMENT_USERNAME:
            {
                FragmentTransaction fragmentTransaction =
                        fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main, formName);
                fragmentTransaction.addToBackStack("FormName");
                fragmentTransaction.commit();
                Log.d(TAG, "BackStack count = " + fragmentManager.getBackStackEntryCount());
            }break;
            case FRAGMENT_AUTHENTICATE:
            {
                FragmentTransaction fragmentTransaction =
                        fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main, formAuthority);
                fragmentTransaction.addToBackStack("FormAuthority");
                fragmentTransaction.commit();
                Log.d(TAG, "BackStack count = " + fragmentManager.getBackStackEntryCount());

            }break;
            case FRAGMENT_PASSWORD:
            {
                FragmentTransaction fragmentTransaction =
                        fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main, formPassword);
                fragmentTransaction.addToBackStack("FormPassword");
                fragmentTransaction.commit();
                Log.d(TAG, "BackStack count = " + fragmentManager.getBackStackEntryCount());
            }break;
            case FRAGMENT_NFC:
            {
                FragmentTransaction fragmentTransaction =
                        fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main, formNFC);
                fragmentTransaction.addToBackStack("FormNFC");
                fragmentTransaction.commit();
                Log.d(TAG, "BackStack count = " + fragmentManager.getBackStackEntryCount());
            }break;
            case FRAGMENT_COMPLETE:
            {
                FragmentTransaction fragmentTransaction =
                        fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main, formComplete);
                fragmentTransaction.addToBackStack("FormComplete");
                fragmentTransaction.commit();
                Log.d(TAG, "BackStack count = " + fragmentManager.getBackStackEntryCount());
            }break;
            case FRAGMENT_DELETE:
            {
                FragmentTransaction fragmentTransaction =
                        fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main, formDelete);
                fragmentTransaction.addToBackStack("FormDelete");
                fragmentTransaction.commit();
                Log.d(TAG, "BackStack count = " + fragmentManager.getBackStackEntryCount());
            }break;
        }
    }

    public UserAccountManager getUserAccountManager() {
        return userAccountManager;
    }
    public int getAuthenticateMode() {
        return mAuthenticateMode;
    }
    public int getNFCTechnologies() {
        return mNFCTech;
    }
    public void requestFinish() {
        finishAndRemoveTask();
     }
    /**
     * Unlike the back key, this never finishes the activity; with an empty stack it does nothing.
     */
    public void requestBack() {
        if (fragmentManager.getBackStackEntryCount() != 0) {
            Log.d(TAG, "BackStack count = " + fragmentManager.getBackStackEntryCount());
            fragmentManager.popBackStack();
            Log.d(TAG, "After BackStack count = " + fragmentManager.getBackStackEntryCount());
        }
    }

    public boolean updateAccountsToService() {
        Log.d(TAG, "updateAccountsToService");
        boolean ret = false;
        // Without a live library, because the service is not connected yet or has died, nothing is
        // sent and no progress dialog appears.
        if (authenticateLibrary != null) {
            showProgressDialog(ProgressDialogFragment.PROGRESS_DIALOG_UPDATE);
            // The progress dialog is already showing; it is closed when myUpdateResultCallback
            // posts MSG_DISMISS_PROGRESS_DIALOG.
            authenticateLibrary.renewUserAccounts(userAccountManager.getAccounts(), myUpdateResultCallback);
        }
        return ret;
    }
    public void showAlertDialog(int dialogNo) {
        AlertDialogFragment.callShowAlertDialog(this, dialogNo);
    }

    private void showProgressDialog(final int type) {
        mProgressFragment = ProgressDialogFragment.callShowProgressDialog(this, type);
    }

    private void dismissProgressDialog() {
        if (mProgressFragment != null) {
            mProgressFragment.onDismiss(mProgressFragment.getDialog());
            // Clearing the reference makes a second dismiss request a no-op.
            mProgressFragment = null;
        }
    }
    /**
     * Bound to the looper of the thread that created it, which is the main thread in onCreate, so
     * messages posted from binder threads are handled on the UI thread. MSG_UPDATE_ACCOUNT_LIST is
     * accepted but has no action.
     */
    public class UAEHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_VIEW_ACCOUNT_LIST:
                    createAccountList();
                    break;
                case MSG_UPDATE_ACCOUNT_LIST:
                    break;
                case MSG_SHOW_ALERT_DIALOG:
                    showAlertDialog(msg.arg1);
                    break;
                case MSG_SHOW_PROGRESS_DIALOG:
                    showProgressDialog(msg.arg1);
                    break;
                case MSG_DISMISS_PROGRESS_DIALOG:
                    dismissProgressDialog();
                    break;
                case MSG_UPDATE_ACCOUNTS:
                    updateAccountsToService();
                    break;
            }
        }
    }

    /**
     * Called by the service through the binder, off the main thread, which is why dismissal goes
     * through the handler instead of touching the dialog here.
     */
    public class MyUpdateResultCallback extends IUpdateResultCallback.Stub {
        @Override
        public void onUpdateResult(boolean isSuccess) throws RemoteException {
            Log.d(TAG,"onUpdateResult="+isSuccess);
            // The changed flag is cleared only on success; the progress dialog is dismissed either
            // way.
            if (isSuccess) {
                userAccountManager.clearIsChangedFlag();
            }
            uaeHandler.sendEmptyMessage(MSG_DISMISS_PROGRESS_DIALOG);
        }
    }

}
