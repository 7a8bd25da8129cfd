/*
 * Checks the rules the editor screens rest on, without launching the activity: Util's character
 * checks, truncation and salted MD5, UserAccountManager's duplicate, removal, admin and change
 * tracking, and UserAccountInfo's parcel order. Each manager runs on the application context with
 * a Handler that records messages into sent instead of queueing them. A test can thus assert which
 * messages a call posts, and in what order. Accounts come from JobsTest.user, so stored passwords
 * and cards are already hashes.
 */
package jp.dradania.ht.accounteditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.dradania.ht.activeauthenticateuser.UserAccountInfo;

/** The rules that the jobs rest on: Util's input checks and hash, UserAccountManager, UserAccountInfo. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /** Messages that the manager sends, as what * 100 + arg1. */
    private final List<Integer> sent = new ArrayList<Integer>();

    private UserAccountManager manager(UserAccountInfo... accounts) {
        UserAccountManager manager = new UserAccountManager(RuntimeEnvironment.getApplication());
        // sendMessage and sendEmptyMessage both end in sendMessageAtTime, so overriding it
        // captures them. Returning true reports the message as accepted.
        manager.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                // Example: what 2 with arg1 3 is recorded as 203.
                sent.add(msg.what * 100 + msg.arg1);
                return true;
            }
        });
        // A new ArrayList is needed because the manager adds and removes entries, and the
        // Arrays.asList list is fixed-size.
        manager.setAccounts(new ArrayList<UserAccountInfo>(Arrays.asList(accounts)));
        return manager;
    }

    @Test
    public void inputChecks() {
        assertTrue(Util.checkOnlyHalfChars("abcXYZ09"));
        assertFalse(Util.checkOnlyHalfChars("ab_1"));
        assertFalse(Util.checkOnlyHalfChars("\uff41"));
        // The empty string is refused by the half-width check.
        assertFalse(Util.checkOnlyHalfChars(""));
        assertTrue(Util.checkOnlyHalfCharsAndFewMarks("a,b;c_d-9"));
        assertFalse(Util.checkOnlyHalfCharsAndFewMarks("a.b"));
        assertTrue(Util.checkNotIncludeHalfMarks("Taro\u5c71\u7530"));
        assertFalse(Util.checkNotIncludeHalfMarks("Ta ro"));
        assertFalse(Util.checkNotIncludeHalfMarks("a_b"));
        assertFalse(Util.checkStrValid(null));
        assertFalse(Util.checkStrValid(""));
        // Cuts the text to at most the given count: "abcdef" gives "abc", while the shorter "ab"
        // comes back whole.
        assertEquals("abc", Util.checkCharCount(3, "abcdef"));
        assertEquals("ab", Util.checkCharCount(3, "ab"));
    }

    @Test
    public void encryptMD5IsTheSaltedHexDigest() throws Exception {
        // The expected value is computed independently as the MD5 of a fixed prefix followed by
        // the password. %032x renders it as 32 lowercase hex digits and keeps leading zeros.
        byte[] digest = MessageDigest.getInstance("MD5").digest("b9-Y2W/w.%5gHpass1".getBytes());
        assertEquals(String.format("%032x", new BigInteger(1, digest)), Util.encryptMD5("pass1"));
        // A null input yields null rather than a digest.
        assertNull(Util.encryptMD5(null));
        // Each byte becomes two lowercase digits, with 0xff rendered as "ff" rather than
        // sign-extended.
        assertEquals("000fff", Util.convertHexString(new byte[] {0x00, 0x0f, (byte) 0xff}));
    }

    @Test
    public void duplicateIdsAndPasswords() {
        // checkExistSamePassword hashes the text and compares it with other accounts' passwords
        // and cards, skipping the account with the given ID. So "pw" counts for "b" but not for
        // its owner "a", and "0a0b" matches b's card.
        UserAccountManager manager = manager(JobsTest.user("a", "pw", null, "1"), JobsTest.user("b", null, "0a0b", "0"));
        assertTrue(manager.checkExistSameUserID("a"));
        assertFalse(manager.checkExistSameUserID("c"));
        // An empty ID matches no account.
        assertFalse(manager.checkExistSameUserID(""));
        assertTrue(manager.checkExistSamePassword("b", "pw"));
        assertFalse(manager.checkExistSamePassword("a", "pw"));
        assertTrue(manager.checkExistSamePassword("a", "0a0b"));
        assertFalse(manager.checkExistSamePassword("c", "other"));
        assertFalse(manager.checkExistSamePassword("c", null));
    }

    @Test
    public void listUpdatesAndRemovals() {
        UserAccountInfo a = JobsTest.user("a", "pw", null, "1");
        UserAccountManager manager = manager(a, JobsTest.user("b", null, null, "0"));
        UserAccountInfo replacement = JobsTest.user("a", "new", null, "1");
        // An existing ID is replaced by the same object at its index; a new ID is appended at the
        // end.
        assertTrue(manager.updateEditUserToList(replacement));
        assertSame(replacement, manager.getAccounts().get(0));
        assertTrue(manager.updateEditUserToList(JobsTest.user("c", null, null, "0")));
        assertEquals("c", manager.getAccounts().get(2).getUserID());
        // Selecting and removing "b" clears the editing user and drops "b" from the list.
        assertTrue(manager.selectEditingUser("b"));
        assertTrue(manager.removeEditUserFromList());
        assertNull(manager.getEditingUser());
        assertFalse(manager.checkExistSameUserID("b"));
        assertFalse(manager.removeEditUserFromList(JobsTest.user("x", null, null, "0")));
        assertFalse(manager.selectEditingUser("x"));
        // An account from createEditingUser is refused by updateEditUserToList(), so the list
        // keeps its two entries.
        manager.createEditingUser();
        assertFalse(manager.updateEditUserToList());
        assertEquals(2, manager.getAccounts().size());
    }

    @Test
    public void removingAccountsAndAdministrators() {
        UserAccountInfo only = JobsTest.user("a", "pw", null, "1");
        // The single account cannot be removed, and the refusal posts what 2, arg1 3.
        assertFalse(manager(only).enableRemoveAccount(only));
        assertEquals(Arrays.asList(203), sent);
        UserAccountInfo cardAdmin = JobsTest.user("c", null, "0a0b", "1");
        // only is a password admin, cardAdmin a card-only admin, and the third a non-admin with
        // both.
        UserAccountManager manager = manager(only, cardAdmin, JobsTest.user("p", "pw2", "0c0d", "0"));
        assertTrue(manager.enableRemoveAccount(only));
        // With mode 2, dropping cardAdmin is allowed but dropping only posts 213. With mode 4,
        // dropping cardAdmin posts 212. With mode 3, dropping cardAdmin is allowed.
        assertTrue(manager.enableRemoveSystemAuthority(cardAdmin, 2));
        assertFalse(manager.enableRemoveSystemAuthority(only, 2));
        assertTrue(manager.enableRemoveSystemAuthority(only, 4));
        assertFalse(manager.enableRemoveSystemAuthority(cardAdmin, 4));
        assertTrue(manager.enableRemoveSystemAuthority(cardAdmin, 3));
        assertEquals(Arrays.asList(203, 213, 212), sent);
    }

    @Test
    public void currentUserAndChangedState() {
        UserAccountManager manager = manager(JobsTest.user("a", "pw", null, "1"), JobsTest.user("b", null, null, "0"));
        // An unknown ID is refused and leaves no current user. A null ID is accepted and clears
        // it.
        assertFalse(manager.setCurrentUser("x"));
        assertFalse(manager.isCurrentSystemUser());
        assertTrue(manager.setCurrentUser("a"));
        assertTrue(manager.isCurrentSystemUser());
        assertTrue(manager.setCurrentUser("b"));
        assertFalse(manager.isCurrentSystemUser());
        assertTrue(manager.setCurrentUser(null));
        assertNull(manager.getCurrentUser());
        // Without the change flag, updateAccounts posts nothing. With it, updateAccounts posts
        // what 5 then what 2 with arg1 1, and checkAccountInfoChanged turns true.
        manager.updateAccounts();
        assertFalse(manager.checkAccountInfoChanged());
        assertTrue(sent.isEmpty());
        manager.setIsChangedFlag();
        manager.updateAccounts();
        assertTrue(manager.checkAccountInfoChanged());
        assertEquals(Arrays.asList(500, 201), sent);
        // The flag stays set until clearIsChangedFlag is called.
        manager.clearIsChangedFlag();
        assertFalse(manager.isChangedFlagON());
    }

    @Test
    public void accountInfoThroughAParcel() {
        UserAccountInfo info = new UserAccountInfo("name", "id", "p1", null, "auth", "1");
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The parcel order is name, ID, authority, password1, password2, flag, unlike the
        // constructor's order. A null password2 comes through as null.
        assertArrayEquals(new String[] {"name", "id", "auth", "p1", null, "1"}, new String[] {parcel.readString(),
                parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString()});
        // Rewinds before reading, since writing left the position at the end.
        parcel.setDataPosition(0);
        UserAccountInfo copy = UserAccountInfo.CREATOR.createFromParcel(parcel);
        assertArrayEquals(new String[] {"name", "id", "auth", "p1", null, "1"}, new String[] {copy.getUserName(),
                copy.getUserID(), copy.getOperationAuthority(), copy.getPassword1(), copy.getPassword2(), copy.getEnableSettingFlag()});
        parcel.recycle();
    }
}
