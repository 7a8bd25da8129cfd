// Stand-in for the authentication service's client library (see the class comment).
package jp.dradania.ht.authenticatelibrary;

import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.dradania.ht.activeauthenticate.IAuthenticateService;
import jp.dradania.ht.activeauthenticate.IUpdateResultCallback;
import jp.dradania.ht.activeauthenticateuser.UserAccountInfo;

/**
 * Stand-in for the authentication service's client library, which comes with the service app and
 * is not in this project: each call hands on to the bound service interface, and a RemoteException
 * is logged and answered with an empty value.
 */
public class AuthenticateLibrary {
    private static final String TAG = "AuthenticateLibrary";

    private IAuthenticateService mService;

    public void setServiceInterface(IAuthenticateService service) {
        mService = service;
    }

    public List<UserAccountInfo> getUserAccounts() {
        try {
            return mService.getUserAccounts();
        } catch (RemoteException e) {
            Log.e(TAG, "getUserAccounts failed", e);
            return new ArrayList<UserAccountInfo>();
        }
    }

    public String getCurrentUserID() {
        try {
            return mService.getCurrentUserID();
        } catch (RemoteException e) {
            Log.e(TAG, "getCurrentUserID failed", e);
            return null;
        }
    }

    public int getAuthenticateMode() {
        try {
            return mService.getAuthenticateMode();
        } catch (RemoteException e) {
            Log.e(TAG, "getAuthenticateMode failed", e);
            return 0;
        }
    }

    public int getLoginNFCTechnologies() {
        try {
            return mService.getLoginNFCTechnologies();
        } catch (RemoteException e) {
            Log.e(TAG, "getLoginNFCTechnologies failed", e);
            return 0;
        }
    }

    public void renewUserAccounts(List<UserAccountInfo> accounts, IUpdateResultCallback callback) {
        try {
            mService.renewUserAccounts(accounts, callback);
        } catch (RemoteException e) {
            Log.e(TAG, "renewUserAccounts failed", e);
        }
    }
}
