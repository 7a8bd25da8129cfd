// Stand-in for the authentication service app (see the class comment).
package jp.dradania.ht.activeauthenticate;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;

import jp.dradania.ht.activeauthenticateuser.UserAccountInfo;

/**
 * Stand-in for the device's authentication service, another app that is not in this project. It
 * holds the accounts, the logged-in user ID (null: nobody), the authentication mode (2 password,
 * 3 none, 4 NFC card) and the NFC technologies for login, and passes accounts in and out as copies
 * made through a Parcel, as the binder does between two processes.
 */
public class AuthenticateService extends IAuthenticateService.Stub {
    private static final String TAG = "AuthenticateService";

    private List<UserAccountInfo> mAccounts;
    private final String mCurrentUserID;
    private final int mAuthenticateMode;
    private final int mNFCTechnologies;

    public AuthenticateService(List<UserAccountInfo> accounts, String currentUserID, int authenticateMode, int nfcTechnologies) {
        mAccounts = copy(accounts);
        mCurrentUserID = currentUserID;
        mAuthenticateMode = authenticateMode;
        mNFCTechnologies = nfcTechnologies;
    }

    @Override
    public List<UserAccountInfo> getUserAccounts() {
        return copy(mAccounts);
    }

    @Override
    public String getCurrentUserID() {
        return mCurrentUserID;
    }

    @Override
    public int getAuthenticateMode() {
        return mAuthenticateMode;
    }

    @Override
    public int getLoginNFCTechnologies() {
        return mNFCTechnologies;
    }

    /** Replaces the accounts; the result arrives later on the main looper, as from another process. */
    @Override
    public void renewUserAccounts(List<UserAccountInfo> accounts, final IUpdateResultCallback callback) {
        mAccounts = copy(accounts);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onUpdateResult(true);
                } catch (RemoteException e) {
                    Log.e(TAG, "onUpdateResult failed", e);
                }
            }
        });
    }

    private static List<UserAccountInfo> copy(List<UserAccountInfo> accounts) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeTypedList(accounts);
            parcel.setDataPosition(0);
            return parcel.createTypedArrayList(UserAccountInfo.CREATOR);
        } finally {
            parcel.recycle();
        }
    }
}
