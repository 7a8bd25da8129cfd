/*
 * Keeps the account list in memory together with two references into it: the current logged-in
 * user and the user being edited. Lookups, replacements and removals match accounts by user ID.
 * Deleting an account or clearing an admin flag is refused when it would leave too few accounts or
 * administrators for the authentication mode. Refusals and unsaved-change warnings are not thrown
 * as exceptions; they are posted to the Handler given by setHandler as Messages with what =
 * SETTING_FINISH and arg1 naming the dialog. For that reason setHandler must be called before any
 * check that can fail. A changed flag, raised by callers, decides whether updateAccounts asks
 * MainActivity to reload.
 */
package jp.dradania.ht.accounteditor;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.dradania.ht.activeauthenticateuser.UserAccountInfo;

/**
 *
 * <p>
 * ユーザアカウントクラスを管理するクラスである。<br>
 * アカウント情報とカレントユーザ情報、編集中ユーザ情報を保持する。<br>
 */
public class UserAccountManager {

	/** CSVファイルのロードが完了したことを示すMessage.what */
	public static final int ACCOUNTS_LOADED = 1;
	/** 設定作業が完了したことを示すMessage.what */
	public static final int SETTING_FINISH = 2;
	/** アカウントが更新されたことを示すMessage.what */
	public static final int ACCOUNTS_UPDATED = 3;

	/** ログ出力タグ */
	public static final String TAG = "UserAccountManager";

	/** ユーザアカウント数を最大10000ユーザに制限 */
	public static final int ACCOUNT_LIMIT = 10000;

	private Context context = null;				// 現在のコンテキスト

	/**
	 * Null until setHandler is called; every method that posts a message calls sendMessage on it,
	 * which throws a NullPointerException while it is still null.
	 */
	private Handler mHandler = null;
	/**
	 * Set by setCurrentUser to an entry of mAccounts, or to null.
	 */
	private UserAccountInfo mCurrentUser = null; // カレントユーザ
	/**
	 * Set by selectEditingUser to an entry of mAccounts. createEditingUser and updateEditingUser
	 * can also set it to an object that is not in the list.
	 */
	private UserAccountInfo mEditingUser = null; // 編集中ユーザ
	/**
	 * Never reassigned. setAccounts copies entries into it, and getAccounts hands out this live
	 * list.
	 */
	private List<UserAccountInfo> mAccounts;

	/** ユーザアカウント数を超えた時のエラー用 */
	private int mErrorLimitCount = 0;

	/** ユーザアカウント情報に変更があったかどうかを判定するフラグ */
	private boolean mIsChangedFlagON = false;

	public UserAccountManager(Context context) {
		this.context = context;
		this.mAccounts = new ArrayList<UserAccountInfo>();
	}

	/**
	 * 設定終了時に呼び出す終了処理
	 */

	public void finishUserAccountManager(){
		// Only empties the list. The current user, the editing user and the changed flag keep
		// their values.
		this.mAccounts.clear();
	}

	/**
	 * メッセージハンドラーを取得する
	 * @return handler 情報
	 */
	public Handler getHandler() {
		return mHandler;
	}


	/**
	 * メッセージハンドラーを設定する
	 * @param handler ハンドラー
	 */
	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * 変数にユーザアカウント情報をセットする<br/>
	 * 引数：読み込んだユーザアカウント情報のリスト<br/>
	 */
	public void setAccounts(List<UserAccountInfo> accounts) {
		// Clearing first makes this a full replacement. Because entries are copied, later changes
		// to the caller's list do not reach mAccounts.
		mAccounts.clear();
		mAccounts.addAll(accounts);
	}

	/**
	 * 変数からユーザアカウント情報を取得する<br/>
	 * 返り値：変数にセットされているユーザアカウント情報<br/>
	 */
	public List<UserAccountInfo> getAccounts() {

		// Returns the internal list, not a copy, so callers such as the list adapter see and share
		// later changes.
		return mAccounts;
	}

	/**
	 * アカウントリストを更新する<br/>
	 */
	public void updateAccounts() {

		// Nothing is posted when there are no changes. The flag is not cleared here, so repeated
		// calls post again.
		if(mIsChangedFlagON){
			Message msg = new Message();
			msg.what = MainActivity.MSG_UPDATE_ACCOUNTS;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * 変数にカレントユーザをセットする<br/>
	 * 引数：セットするユーザID<br/>
	 * 返り値：指定したユーザIDのユーザアカウント情報が存在しない場合は、falseを返し、カレントユーザに何もセットしない<br/>
	 *        以外の場合、trueを返す<br/>
	 */
	public boolean setCurrentUser(String userID) {

		// A null or empty ID clears the current user and returns true. A non-empty ID that matches
		// nothing returns false and keeps the previous current user. List entries are expected to
		// have non-null IDs.
		if(userID != null && !userID.isEmpty()){
			Iterator<UserAccountInfo> iterator = mAccounts.iterator();
			while(iterator.hasNext()){
				UserAccountInfo user = iterator.next();
				if(user.getUserID().equals(userID)){
					mCurrentUser = user;
					return true;
				}
			}
			return false;
		}

		mCurrentUser = null;
		return true;
	}

	/**
	 *
	 * <p>変数からカレントユーザを取得する<br/>
	 * </p>
	 * @return カレントユーザ
	 */
	public UserAccountInfo getCurrentUser() {

		return mCurrentUser;
	}

	/**
	 * アカウント編集中のユーザーを作成する
	 * <p>
	 * </p>
	 */
	public void createEditingUser(){
		// A blank account with all six values null. It joins mAccounts only once it is passed to
		// updateEditUserToList.
		mEditingUser = new UserAccountInfo(null,null,null,null,null,null);
	}

	/**
	 * アカウント編集中のユーザーを指定する<br>
	 *
	 * @return true
	 */
	public boolean selectEditingUser(String userID) {

		if(userID != null && !userID.isEmpty()){
			/** アカウントリストからユーザーIDを比較して編集中のユーザーを指定する */
			Iterator<UserAccountInfo> iterator = mAccounts.iterator();
			while(iterator.hasNext()){
				UserAccountInfo user = iterator.next();
				if(user.getUserID().equals(userID)){
					mEditingUser = user;
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * アカウント編集中のユーザーを指定する
	 * @param user 編集するユーザー情報
	 * @return true
	 */
	public boolean selectEditingUser(UserAccountInfo user) {

		// The list's own entry is selected, not the argument. For example, passing a copy with ID
		// "u1" makes the list entry with ID "u1" the editing user, so later edits change the
		// stored object.
		if(user != null && user.getUserID() != null && !user.getUserID().isEmpty()){
			/** アカウントリストからユーザーIDを比較して編集中ユーザーを指定する*/
			Iterator<UserAccountInfo> iterator = mAccounts.iterator();
			while(iterator.hasNext()){
				UserAccountInfo listUser = iterator.next();
				if(listUser.getUserID().equals(user.getUserID())){
					mEditingUser = listUser;
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * 変数から編集中ユーザを取得する<br>
	 *
	 * @return 編集中ユーザ
	 */
	public UserAccountInfo getEditingUser() {
		return mEditingUser;
	}

	/**
	 * 変数から編集中ユーザを更新する
	 *
	 * @param editUser 編集中のユーザー
	 */

	public void updateEditingUser(UserAccountInfo editUser){
		// Stores the given object as it is, with no lookup in the list.
		mEditingUser = editUser;
	}

	/**
	 * 編集中ユーザーを削除する
	 */
	public void deleteEditingUser(){
		mEditingUser = null;
	}

	/**
	 * アカウントリスト内に同じユーザーがいるかを判定する
	 *
	 * @param account	判定するユーザー
	 * @return true		同じユーザーIDが存在する場合<br>
	 * 		   false	同じユーザーIDが存在しない場合<br>
	 */
	public boolean existInAccountList(UserAccountInfo account){

		// Null input, or input without an ID, skips the loop and is reported as not existing.
		if(account != null && account.getUserID() != null && !account.getUserID().isEmpty()){

			Iterator<UserAccountInfo> iterator = mAccounts.iterator();
			while(iterator.hasNext()){
				UserAccountInfo user = iterator.next();
				if(user.getUserID().equals(account.getUserID())){
					Log.i(TAG, "account exist.");
					return true;
				}
			}

		}

		Log.i(TAG, "account not exist.");
		return false;
	}

	/**
	 * 編集中ユーザーをアカウントリストに登録する<br>
	 *
	 * @return  true <br>
	 *
	 */
	public boolean updateEditUserToList(){

		// When saving succeeds, the editing user is cleared, so a new select or create is needed
		// before the next edit.
		if(mEditingUser != null){
			if(updateEditUserToList(mEditingUser)){
				mEditingUser = null;
				return true;
			}
		}

		return false;
	}

	/**
	 *　ユーザーアカウントを変数かつリストに登録する<br>
	 *
	 * @return true 上書きが完了した場合<br>
	 * 			以外 上書きに失敗した場合<br>
	 */
	 public boolean updateEditUserToList(UserAccountInfo user){
		/** 一覧の編集を行うために情報を上書きする*/
		if(user != null && user.getUserID() != null && !user.getUserID().isEmpty()){
			// i follows the iterator's position so that set can replace the entry at the same
			// index; set does not change the list's size.
			int i = 0;
			Iterator<UserAccountInfo> iterator = mAccounts.iterator();
			while(iterator.hasNext()){
				UserAccountInfo listUser = iterator.next();
				if(listUser.getUserID().equals(user.getUserID())){
					mAccounts.set(i, user);
					Log.i(TAG, "update account success.");
					return true;
				}
				i++;
			}

			// An ID that is not found is appended, so this method inserts or updates. For example,
			// a new "u9" goes at the end of the list, while an existing "u2" keeps its position.
			if(mAccounts.add(user)){
				Log.i(TAG, "add account success.");
				return true;
			}
		}

		Log.i(TAG, "update account failed.");
		return false;
	 }

     /**
      * アカウント一覧内の編集中ユーザーを削除する<br>
	  *
	  * @return true アカウント情報を削除した場合<br>
	  * 		false アカウントの削除を実行しなかった場合<br>
      */
	 public boolean removeEditUserFromList(){

		 // When removal succeeds, the editing user is cleared so it no longer refers to a deleted
		 // account.
		 if(mEditingUser != null){
			 if(removeEditUserFromList(mEditingUser)){
				mEditingUser = null;
				return true;
			 }
		 }

	  return false;
  	}

	 /**
	  * 指定したアカウント情報を削除する<br>
	  *
	  * @return true アカウント情報を削除した場合<br>
	  * 		false アカウントの削除を実行しなかった場合<br>
	  */
	public boolean removeEditUserFromList(UserAccountInfo account){

		if(account != null && account.getUserID() != null && !account.getUserID().isEmpty()){

			Iterator<UserAccountInfo> iterator = mAccounts.iterator();
			while(iterator.hasNext()){
				UserAccountInfo user = iterator.next();
				if(user.getUserID().equals(account.getUserID())){
					mAccounts.remove(account);
					Log.i(TAG, "remove account success.");
					// Returning right after the list changes means the iterator is never advanced
					// again, which avoids a ConcurrentModificationException.
					return true;
				}
			}

		}

		Log.i(TAG, "remove account failed.");
		return false;
	}

	/**
	 * 同じユーザIDが存在するかを確認する。<br>
	 * <p>
	 * 引数：ユーザID<br>
	 * 返り値：同じユーザIDが存在する場合はtrue<br>
	 * それ以外の場合はfalse<br>
	 */
	public boolean checkExistSameUserID(String userID) {

		if(userID != null && !userID.isEmpty()){
			Iterator<UserAccountInfo> iterator = mAccounts.iterator();
			while(iterator.hasNext()){
				UserAccountInfo account = iterator.next();
				// Calling equals on the argument lets list entries with null IDs be skipped
				// without an exception.
				if(userID.equals(account.getUserID())){
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * 他のユーザに同じパスワードが存在するかを確認する。<br>
	 * <p>
	 * 引数：ユーザID、パスワード<br>
	 * 返り値：他のユーザに同じパスワードが存在する場合はtrue<br>
	 * それ以外の場合はfalse<br>
	 */
	public boolean checkExistSamePassword(String userID ,String password) {
		// nullだったらfalseを返す
		if(password == null)
		  return false;

		// Stored passwords are compared in their salted hash form. The comparison ignores case, so
		// upper-case stored hex also matches the lower-case hex that encryptMD5 returns.
		String encryptedPassword = Util.encryptMD5(password);

		if(encryptedPassword == null)
			return false;

		Iterator<UserAccountInfo> iterator = mAccounts.iterator();

		while(iterator.hasNext()){
			UserAccountInfo account = iterator.next();
			// A match in either password slot counts. The account whose ID equals userID is
			// skipped, so a user may keep their own password; a null userID skips no account.
			if(account.getPassword1() != null && account.getPassword1().equalsIgnoreCase(encryptedPassword) && !account.getUserID().equals(userID)){
				return true;
			} else if(account.getPassword2() != null && account.getPassword2().equalsIgnoreCase(encryptedPassword) && !account.getUserID().equals(userID)){
				return true;
			}
		}

		return false;
	}

	/**
	 * アカウントが最低数（アカウント一覧＞1）のため削除が可能であるかを判定する<br>
	 * @return true ユーザーアカウントの削除が可能な場合<br>
	 * 		   false ユーザーアカウントの削除が不可能な場合<br>
	 */
	public boolean enableRemoveAccount(UserAccountInfo deleteUser){

		// アカウント数が２つ以上ある場合は削除可能
		if(mAccounts.size() > 1){
			// The count includes the account being deleted, so a size of 1 is refused and the
			// NO_ACCOUNT alert is posted.
			return true;
		} else {
			// Alertで編集をやめる
			Message msg = new Message();
			msg.what = SETTING_FINISH;
			msg.arg1 = AlertDialogFragment.ERROR_DIALOG_MSG_NO_ACCOUNT;
			mHandler.sendMessage(msg);
			return false;
		}

	}

	/**
	 * 指定したアカウント以外にシステム管理権限を持つアカウントが残るかを判定する<br>
	 *
	 * @return true システム権限の不足がない場合<br>
	 * 		   false システム権限が不足の場合<br>
	 */
	public boolean enableRemoveSystemAuthority(UserAccountInfo deleteUser, int nAuthMode){

		// パスワード認証のシステム管理者が0になる場合は不可
		if(nAuthMode == 2 && !hasOtherPasswordAdministrator(deleteUser)){
			// Alertで編集をやめる
			Message msg = new Message();
			// Mode 2 needs another administrator who has a non-empty password1. For example, with
			// A (admin, has password1) and B (admin, no password1), deleting A fails here.
			msg.what = SETTING_FINISH;
			msg.arg1 = AlertDialogFragment.ERROR_DIALOG_MSG_NEED_PASSWORD_ADMINACCOUNT;
			mHandler.sendMessage(msg);
			return false;
		}

		// NFC(カード認証)のシステム管理者が0になる場合は不可
		if(nAuthMode == 4 && !hasOtherNFCAdministrator(deleteUser)){
			// Alertで編集をやめる
			Message msg = new Message();
			// Mode 4 needs another administrator who has a non-empty password2. Other mode values
			// skip both mode checks.
			msg.what = SETTING_FINISH;
			msg.arg1 = AlertDialogFragment.ERROR_DIALOG_MSG_NEED_NFC_ADMINACCOUNT;
			mHandler.sendMessage(msg);
			return false;
		}

		Iterator<UserAccountInfo> iterator = mAccounts.iterator();
		while(iterator.hasNext()){
			UserAccountInfo account = iterator.next();
			// In every mode, at least one other account must have the flag "1", whatever its
			// passwords. deleteUser must be non-null here.
			if(null != account.getEnableSettingFlag() && account.getEnableSettingFlag().equals("1") && account.getUserID() != null && !account.getUserID().equals(deleteUser.getUserID())){
				return true;
			}
		}

		// Alertで編集をやめる
		Message msg = new Message();
		msg.what = SETTING_FINISH;
		msg.arg1 = AlertDialogFragment.ERROR_DIALOG_MSG_NO_ONE_ENABLESETTING;
		mHandler.sendMessage(msg);

		return false;
	}

	/**
	 * カレントユーザーがシステム権限ユーザーであるかを判定するメソッド<br>
	 *
	 * @return true システム権限の場合<br>
	 * 		   false 一般権限の場合<br>
	 */
	public boolean isCurrentSystemUser(){

		// With no current user, the result is false rather than an exception.
		if(mCurrentUser != null){
			return isSystemUser(mCurrentUser);
		}

		return false;
	}

	/**
	 * 指定したユーザーがシステム権限ユーザーであるかを判定するメソッド<br>
	 *
	 * @return true システム権限の場合<br>
	 * 		   false 一般権限の場合<br>
	 */
	public boolean isSystemUser(UserAccountInfo user){

		String flag = user.getEnableSettingFlag();
		// Only the exact string "1" counts; unlike the administrator scans below, "01" does not.
		if(null != flag && flag.equals("1")){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * ユーザーアカウントが変更されたかを判定するメソッド<br>
	 *
	 * @return true 変更された場合<br>
	 * 		   false 変更されていない場合<br>
	 */
	public boolean isChangedFlagON(){
		return mIsChangedFlagON;
	}


	/**
	 * アカウント一覧の変更フラグを消すメソッド<br>
	 */
	public void clearIsChangedFlag(){
		mIsChangedFlagON = false;
	}

	/**
	 * アカウント一覧の変更フラグを上げるメソッド<br>
	 */
	public void setIsChangedFlag(){
		mIsChangedFlagON = true;
	}

	/**
	 * ユーザーアカウントを保存する必要があるかを判定するメソッド<br>
	 * 	ユーザーアカウントのリストが変更済みの場合、アカウント変更アラートを<br>
	 *	表示する<br>
	 * @return true リストが変更済みの場合<br>
	 * 		   false リストが変更されていない場合<br>
	 */
	public boolean checkAccountInfoChanged(){

		// Posts the unsaved-changes alert and returns true. The flag stays set until
		// clearIsChangedFlag is called.
		if(mIsChangedFlagON){
			// Alertで編集をやめる
			Message msg = new Message();
			msg.what = SETTING_FINISH;
			msg.arg1 = AlertDialogFragment.ATTENTION_DIALOG_MSG_NO_SAVE;
			mHandler.sendMessage(msg);

			return true;
		}else{
			return false;
		}
	}

	/**
	 * ユーザーアカウントにシステム管理者（カード認証）が存在するかを判定するメソッド<br>
	 *
	 * @return true システム管理者が存在する場合
	 * 		   false システム管理者が存在しない場合
	 */
	private boolean hasNFCAdministrator(){

		boolean isKeySystemUserPresent = false;
		boolean isSystemUserPresent = false;
		Iterator<UserAccountInfo> iterator = mAccounts.iterator();

		while(iterator.hasNext()){
			UserAccountInfo account = iterator.next();
			String strEnableSettingFlag = account.getEnableSettingFlag();

			// The flag is parsed as an integer, so "01" also counts as admin here. A non-numeric
			// flag throws a NumberFormatException.
			if(strEnableSettingFlag != null && strEnableSettingFlag.length() > 0 && Integer.valueOf(strEnableSettingFlag) == 1){
				isSystemUserPresent = true;
			}else{
				isSystemUserPresent = false;
			}

			// A card administrator is an account with the admin flag set and a non-empty
			// password2; the loop stops at the first one.
			if(	account.getPassword2() != null
				&&
				account.getPassword2().length() > 0
				&&
				isSystemUserPresent == true){
				isKeySystemUserPresent = true;
				break;
			}
		}
		return isKeySystemUserPresent;
	}

	/**
	 * 削除対象以外のユーザーアカウントにシステム管理者（カード認証）が存在するかを判定するメソッド<br>
	 *
	 * @return true システム管理者が存在する場合
	 * 		   false システム管理者が存在しない場合
	 */
	private boolean hasOtherNFCAdministrator(UserAccountInfo deleteUser){

		boolean isKeySystemUserPresent = false;
		boolean isSystemUserPresent = false;
		Iterator<UserAccountInfo> iterator = mAccounts.iterator();

		while(iterator.hasNext()){
			UserAccountInfo account = iterator.next();
			String strEnableSettingFlag = account.getEnableSettingFlag();

			if(strEnableSettingFlag != null && strEnableSettingFlag.length() > 0 && Integer.valueOf(strEnableSettingFlag) == 1){
				isSystemUserPresent = true;
			}else{
				isSystemUserPresent = false;
			}

			// Same test as hasNFCAdministrator, except that the account whose ID equals
			// deleteUser's ID is excluded.
			if(	account.getPassword2() != null
				&&
				account.getPassword2().length() > 0
				&&
				isSystemUserPresent == true
				&&
				!account.getUserID().equals(deleteUser.getUserID()) )/* 削除対象アカウントを除いて判定する */{
				isKeySystemUserPresent = true;
				break;
			}
		}

		return isKeySystemUserPresent;
	}

	/**
	 * ユーザーアカウントにシステム管理者（パスワード認証）が存在するかを判定するメソッド<br>
	 *
	 * @return true システム管理者が存在する場合
	 * 		   false システム管理者が存在しない場合
	 */
	public boolean hasPasswordAdministrator(){

		boolean isKeySystemUserPresent = false;
		boolean isSystemUserPresent = false;
		Iterator<UserAccountInfo> iterator = mAccounts.iterator();

		while(iterator.hasNext()){
			UserAccountInfo account = iterator.next();
			String strEnableSettingFlag = account.getEnableSettingFlag();

			if(strEnableSettingFlag != null && strEnableSettingFlag.length() > 0 && Integer.valueOf(strEnableSettingFlag) == 1){
				isSystemUserPresent = true;
			}else{
				isSystemUserPresent = false;
			}

			// A password administrator is an account with the admin flag set and a non-empty
			// password1.
			if(	account.getPassword1() != null
				&&
				account.getPassword1().length() > 0
				&&
				isSystemUserPresent == true){
				isKeySystemUserPresent = true;
				break;
			}
		}
		return isKeySystemUserPresent;
	}

	/**
	 * 削除対象以外のユーザーアカウントにシステム管理者（パスワード認証）が存在するかを判定するメソッド<br>
	 * <br>
	 * @return true システム管理者が存在する場合
	 * 		   false システム管理者が存在しない場合
	 */
	public boolean hasOtherPasswordAdministrator(UserAccountInfo deleteUser){

		boolean isKeySystemUserPresent = false;
		boolean isSystemUserPresent = false;

		Iterator<UserAccountInfo> iterator = mAccounts.iterator();

		while(iterator.hasNext()){
			UserAccountInfo account = iterator.next();
			String strEnableSettingFlag = account.getEnableSettingFlag();

			if(strEnableSettingFlag != null && strEnableSettingFlag.length() > 0 && Integer.valueOf(strEnableSettingFlag) == 1){
				isSystemUserPresent = true;
			}else{
				isSystemUserPresent = false;
			}

			// Excluding the deleteUser ID answers whether a password administrator would remain
			// after that account is deleted or loses its flag.
			if(	account.getPassword1() != null
				&&
				account.getPassword1().length() > 0
				&&
				isSystemUserPresent == true
				&&
				!account.getUserID().equals(deleteUser.getUserID()) )/* 削除対象アカウントを除いて判定する */{
				isKeySystemUserPresent = true;
				break;
			}
		}

		return isKeySystemUserPresent;
	}

}
