/*
 * Holds one user account record as six strings: name, ID, operation authority, two passwords and
 * an enable-setting flag. Records can be sorted by user ID, passed between Android components
 * through a Parcel, and written with Java serialization. Parcel transfer runs through
 * writeToParcel on the sending side and the Parcel constructor, reached via CREATOR, on the
 * receiving side, so both must handle the fields in the same order.
 */
package jp.dradania.ht.activeauthenticateuser;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.io.Serializable;

public class UserAccountInfo implements Comparable<UserAccountInfo>, Parcelable, Serializable {
    private String mUserName = "";
    private String mUserID = "";
    private String mUserOperationAuthority = "";
    private String mPassword1 = "";
    private String mPassword2 = "";
    private String mEnableSettingFlag = "";

    /**
     * Reads the fields in exactly the order writeToParcel writes them: name, ID, authority,
     * password 1, password 2, flag. Swapping any two reads would silently put values into the
     * wrong fields. A field read back as null replaces the "" default.
     */
    protected UserAccountInfo(Parcel in) {
        mUserName = in.readString();
        mUserID = in.readString();
        mUserOperationAuthority = in.readString();
        mPassword1 = in.readString();
        mPassword2 = in.readString();
        mEnableSettingFlag = in.readString();
    }

    /**
     * Parameter order differs from field order, because both passwords come before the operation
     * authority, so callers must pass (name, id, pw1, pw2, authority, flag).
     */
    public UserAccountInfo(String mUserName, String mUserID, String mPassword1, String mPassword2, String mUserOperationAuthority, String mEnableSettingFlag) {
        this.mUserName = mUserName;
        this.mUserID = mUserID;
        this.mPassword1 = mPassword1;
        this.mPassword2 = mPassword2;
        this.mUserOperationAuthority = mUserOperationAuthority;
        this.mEnableSettingFlag = mEnableSettingFlag;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getUserID() {
        return mUserID;
    }

    public String getOperationAuthority() {
        return mUserOperationAuthority;
    }

    public String getPassword1() {
        return mPassword1;
    }

    public String getPassword2() {
        return mPassword2;
    }

    public String getEnableSettingFlag() {
        return mEnableSettingFlag;
    }


    public void setUserName(String name) {
        mUserName = name;
    }

    public void setUserID(String id) {
        mUserID = id;
    }

    public void setOperationAuthority(String authority) {
        mUserOperationAuthority = authority;
    }

    public void setPassword1(String password) {
        mPassword1 = password;
    }

    public void setPassword2(String password) {
        mPassword2 = password;
    }

    public void setEnableSettingFlag(String flag) {
        mEnableSettingFlag = flag;
    }

    @Override
    public int compareTo(@NonNull UserAccountInfo o) {
        return mUserID.compareTo(o.getUserID());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUserName);
        dest.writeString(mUserID);
        dest.writeString(mUserOperationAuthority);
        dest.writeString(mPassword1);
        dest.writeString(mPassword2);
        dest.writeString(mEnableSettingFlag);
    }

    /**
     * Android uses this to rebuild instances from a Parcel, and createFromParcel delegates to the
     * protected Parcel constructor.
     */
    public static final Parcelable.Creator<UserAccountInfo> CREATOR = new Parcelable.Creator<UserAccountInfo>() {
        @Override
        public UserAccountInfo createFromParcel(Parcel in) {
            return new UserAccountInfo(in);
        }

        @Override
        public UserAccountInfo[] newArray(int size) {
            return new UserAccountInfo[size];
        }
    };
}
