// Stand-in: the authentication service app's callback for the result of renewUserAccounts.
package jp.dradania.ht.activeauthenticate;

interface IUpdateResultCallback {
    void onUpdateResult(boolean isSuccess);
}
