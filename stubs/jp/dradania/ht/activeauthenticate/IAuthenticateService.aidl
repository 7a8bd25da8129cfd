// Stand-in: the authentication service app's binder interface, with just the calls that
// AuthenticateLibrary makes.
package jp.dradania.ht.activeauthenticate;

import jp.dradania.ht.activeauthenticate.IUpdateResultCallback;
import jp.dradania.ht.activeauthenticateuser.UserAccountInfo;

interface IAuthenticateService {
    List<UserAccountInfo> getUserAccounts();
    String getCurrentUserID();
    int getAuthenticateMode();
    int getLoginNFCTechnologies();
    void renewUserAccounts(in List<UserAccountInfo> accounts, IUpdateResultCallback callback);
}
