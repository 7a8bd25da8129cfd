/*
 * Stateless static helpers used by the account editor. They choose a storage folder by device
 * model and read an app's version name. They also validate the characters in IDs, names and
 * passwords, and hash passwords with a fixed prefix and MD5 into lower-case hex. The rest trim
 * strings to a length and detect NFC hardware.
 */
package jp.dradania.ht.accounteditor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {
	/** ログ出力タグ */
	private static final String TAG = "ActiveUtil";

	// ダミー文字を追加するメソッドのためのString変数
	private static final String dummyPass = "b9-Y2W/w.%5gH";

	/**
	 * 秘密フォルダパス取得
	 *
	 * @param context
	 * @return 秘密フォルダパス
	 */
	public static String getSecurityFolderPath(Context context) {
		// Starts with the app's files directory. The model checks below run in order and each can
		// override the path, so if a model name contains several of the substrings, the last
		// matching check wins.
		String path = context.getFilesDir().getAbsolutePath();

		// G400
		if (android.os.Build.MODEL.toLowerCase().contains("g400")) {
			path = "/data/system";
		}
		// X400
		if (android.os.Build.MODEL.toLowerCase().contains("x400")) {
			path = "/data/oem";
		}
		// G600
		if (android.os.Build.MODEL.toLowerCase().contains("g600")) {
			path = context.getFilesDir().getAbsolutePath();
		}
		// G650
		if (android.os.Build.MODEL.toLowerCase().contains("g650")) {
			path = context.getFilesDir().getAbsolutePath();
		}

		return path;
	}
	public static String getVersionName(Context context, String pkgName) {
		// The OS release string is the fallback. Any exception during lookup returns it instead of
		// propagating.
		String verName = android.os.Build.VERSION.RELEASE; // バージョン取得に失敗した場合はAndroidのバージョンを入れる
		try {
			verName = context.getPackageManager().getPackageInfo(pkgName,
					PackageManager.GET_META_DATA).versionName;

			return verName;
		} catch (Exception e) {
			return verName;
		}
	}

	/**
	 * パスワード・ユーザーIDなどが半角英数のみか確認するメソッド<br>
	 * 
	 * @param str
	 * 			確認する文字列<br>
	 * @return bError
	 * 			半角英数のみだったときにtrue<br>
	 * 			それ以外の文字が含まれていた時⇒false<br>
	 */
	public static boolean checkOnlyHalfChars(String str){
		boolean bError = false;
		
		// matches tests the whole string, and + needs at least one character, so an empty string
		// returns false; null throws.
		if(!str.matches("^[a-zA-Z0-9]+$")){
			bError = false;
		}else{
			bError = true;
		}

		return bError;
	}
	
	/**
	 * パスワード・ユーザーIDなどが半角英数と半角記号「,」「;」「_」「-」のみか確認するメソッド<br>
	 * 
	 * @param str
	 * 			確認する文字列<br>
	 * @return bError
	 * 			半角英数と半角記号「,」「;」「_」「-」のみの場合にtrue<br>
	 * 			それ以外の文字を含んでいたとき⇒false<br>
	 */
	public static boolean checkOnlyHalfCharsAndFewMarks(String str){
		boolean bError = false;
			
		// The hyphen is last in the character class, so it is taken literally rather than as a
		// range.
		if(!str.matches("^[a-zA-Z0-9,;_-]+$")){
			bError = false;
		}else{
			bError = true;
		}

		return bError;
	}

	/**
	 * ユーザー名が半角記号を含まないかを確認するメソッド<br>
	 * 
	 * @param str 確認する文字列<br>
	 * @return bOther 半角記号を含まない場合にtrue<br>
	 * 			半角記号が含まれていた時false<br>
	 */
	public static boolean checkNotIncludeHalfMarks(String str){
		boolean bOther = true;
		
		for(int i = 0; i < str.length(); i++){
			String nextStr = str.substring(i, i+1);
	        // An unchanged character, or a space turned into "+", gives fewer than 4 characters,
	        // and so does a single escape such as "%21". Multi-byte characters encode to longer
	        // escapes. For example, "a b" fails on the space, while a Japanese character such as
	        // "あ" (9 encoded characters) is allowed.
	        String encoded = URLEncoder.encode(nextStr);
			
			if( (encoded.length() < 4) && !nextStr.matches("[a-zA-Z0-9]")){
				bOther = false;
				break;
			}
		}
		
		return bOther;
	}
	
	// 文字列　空文字判定
	public static boolean checkStrValid(String str) {
		
		if(str == null)
			return false;

		// Null and the empty string are both invalid; whitespace-only strings pass.
		if(str.equals(""))
			return false;
		else
			return true;
	}
	
	/**
	 * パスワードをMD5暗号化する<br/>
	 * 引数：このクラスの変数<br/>
	 * 返り値：MD5暗号化された文字列<br/>
	 */
	public static String encryptMD5(String strPassword) {
		
		if(strPassword == null)
			return null;

		MessageDigest md = null;
		// The constant prefix is hashed together with the password, so every stored hash depends
		// on it; changing it would make existing stored hashes stop matching.
		String strEnc = dummyPass + strPassword; // ダミー文字を追加

		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			Log.e("FormUtility", " encryptMD5() NoSuchAlgorithmException : "
					+ e.getMessage());
			return null;
		}
		// getBytes uses the platform default charset, so non-ASCII passwords hash according to
		// that encoding.
		md.update(strEnc.getBytes());
		return convertHexString(md.digest());
	}
	
	public static String convertHexString(byte[] paramArr) {
		String retVal = "";
		StringBuffer sbForDigest = new StringBuffer(paramArr.length * 2);
		
		for (int i = 0; i < paramArr.length; i++) {
			// Masking turns the signed byte into 0 to 255. For example, byte -1 becomes 255,
			// giving "ff", and 10 becomes "0a" through the zero pad. An MD5 digest gives 32
			// lower-case characters.
			int intValue = paramArr[i] & 0xff;
			
			if (intValue < 0x10) {
				// if it is smaller than 0x10, insert "0" to convert it to 2 digit
				// format
				sbForDigest.append("0");
			}
			sbForDigest.append(Integer.toHexString(intValue));
		}
		retVal = sbForDigest.toString();

		return retVal;
	}
	
	/**
	 * 文字列を最大文字数までに切り詰める<br/>
	 * 引数：最大文字数、対象の文字列<br/>
	 * 返り値：最大文字数以内の文字列<br/>
	 */
	public static String checkCharCount(int maxCount, String strChar){

		// maxCount counts UTF-16 units. With maxCount 3, "abcdef" becomes "abc"; a negative
		// maxCount makes substring throw.
		if(strChar.length() > maxCount){
			return strChar.substring(0, maxCount);
		}else{
			return strChar;
		}
	}
	
	/** 
	 * <p>NFC対応判定</p> 
	 * <p>
	 * </p>
	 *  
	 * @param context コンテキスト
	 * @return true: NFC対応 false: NFC非対応
	 */
	public static boolean hasNFC(Context context){
		// The string is the standard NFC feature name that PackageManager reports.
		return context.getPackageManager().hasSystemFeature("android.hardware.nfc");
	}
}
