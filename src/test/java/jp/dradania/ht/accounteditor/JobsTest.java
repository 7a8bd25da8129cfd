/*
 * Drives the account editor end to end under Robolectric. Each test builds an AuthenticateService
 * from accounts, a current user and a mode number, then launches MainActivity through
 * Start.launch. It then clicks buttons, types into fields, sends function keys or touches a
 * simulated NFC card, and checks the shown screen, the list rows, the alerts and the manager's
 * accounts. Every action is followed by idling the main looper, so fragment changes and dialogs
 * exist before the assertions run. The helpers share the service and activity fields, so start
 * must run first; calling start again inside a test replaces both.
 */
package jp.dradania.ht.accounteditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import jp.dradania.ht.activeauthenticate.AuthenticateService;
import jp.dradania.ht.activeauthenticateuser.UserAccountInfo;

/** One test a job of the account editor, each through MainActivity bound to the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The service from the latest start. Tests read its account list to see what an update
     * actually handed over.
     */
    private AuthenticateService service;
    private MainActivity activity;

    /**
     * Builds an account whose name is "Name" plus the ID and whose authority is "auth" plus the
     * ID. A null password or card becomes "", otherwise it is hashed with Util.encryptMD5, the
     * same form the editor stores. Example: user("op1", "pass1", null, "0") gives "Nameop1",
     * "authop1", the hash of "pass1", "" and flag "0". RulesTest builds its accounts with it too.
     */
    static UserAccountInfo user(String id, String password, String card, String flag) {
        return new UserAccountInfo("Name" + id, id, password == null ? "" : Util.encryptMD5(password),
                card == null ? "" : Util.encryptMD5(card), "auth" + id, flag);
    }

    /**
     * Replaces both service and activity, so a test can restart with another mode or user. The
     * mode number and the current user go to the service unchanged.
     */
    private void start(int mode, String currentUser, UserAccountInfo... accounts) throws Exception {
        service = new AuthenticateService(Arrays.asList(accounts), currentUser, mode, 0);
        activity = Start.launch(service);
    }

    private static void idle() {
        // Runs everything queued on the main looper. Without this, fragment transactions and
        // dialogs started by a click would not yet be visible to the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Sets the field and presses Next, so each wizard step is one call. When the input is refused,
     * an alert opens and the same screen stays.
     */
    private void enter(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        click(R.id.buttonFormNext);
    }

    private void key(int keyCode) {
        // Both a down and an up event are sent, so the activity sees a complete key press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    private Fragment screen() {
        // The fragment now in the main container. It is null once no screen is attached, as after
        // Back on the list.
        return activity.fragmentManager.findFragmentById(R.id.main);
    }

    private View row(int position) {
        ListView list = activity.accountList.listAccount;
        // Asks the adapter for a new view without a convert view. Its texts and checkbox therefore
        // reflect the data at the time of the call, even if the ListView has not laid out any
        // rows.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void clickRow(int position, int id) {
        row(position).findViewById(id).performClick();
        idle();
    }

    /** Asserts that an alert with this message shows, then closes it with its first button. */
    private void assertAlert(int message) {
        // Only the most recent alert is examined, so each alert must be checked before the next
        // one can open.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        // The positive button closes the alert, and the idle lets the dismissal finish before the
        // test types the next input.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private List<UserAccountInfo> accounts() {
        return activity.getUserAccountManager().getAccounts();
    }

    @Test
    public void startShowsTheServicesAccounts() throws Exception {
        // Row 0 carries flag "1" and shows a checked admin box; row 1 carries "0". With no current
        // user in mode 2, all three main buttons are enabled.
        start(2, null, user("admin", "admin1", null, "1"), user("op1", "pass1", null, "0"));
        assertTrue(screen() instanceof AccountList);
        assertEquals(2, activity.accountList.listAccount.getAdapter().getCount());
        View row = row(1);
        assertEquals("Nameop1", text(row, R.id.userName));
        assertEquals("op1", text(row, R.id.userID));
        assertEquals("authop1", text(row, R.id.operationAuthority));
        assertFalse(((CheckBox) row.findViewById(R.id.checkBoxAdminFlag)).isChecked());
        assertTrue(((CheckBox) row(0).findViewById(R.id.checkBoxAdminFlag)).isChecked());
        assertTrue(activity.accountList.buttonMainNew.isEnabled());
        assertTrue(activity.accountList.buttonMainUpdate.isEnabled());
        assertTrue(activity.accountList.buttonMainFinish.isEnabled());
    }

    @Test
    public void newAccountIsAddedToTheList() throws Exception {
        start(2, null, user("admin", "admin1", null, "1"));
        // Walks through ID, name, authority and password. In mode 2 with no NFC reader, the wizard
        // ends on FormComplete.
        newAccount("user2", "pw2");
        assertTrue(screen() instanceof FormComplete);
        click(R.id.buttonFormFinish);
        assertTrue(screen() instanceof AccountList);
        View row = row(1);
        assertEquals("user2", text(row, R.id.userID));
        assertEquals("Sato", text(row, R.id.userName));
        assertEquals("scan,print", text(row, R.id.operationAuthority));
        // The stored password is the hash of "pw2", not the typed text.
        assertEquals(Util.encryptMD5("pw2"), accounts().get(1).getPassword1());
        // The change flag stays on until an update. A set flag is what later makes Finish ask
        // before leaving.
        assertTrue(activity.getUserAccountManager().isChangedFlagON());
    }
    @Test
    public void loggedInNonAdminCannotEdit() throws Exception {
        // With the non-admin op1 logged in under mode 2, New, Update and every row control are
        // disabled, while Finish stays enabled.
        start(2, "op1", user("admin", "admin1", null, "1"), user("op1", "pass1", null, "0"));
        assertFalse(activity.accountList.buttonMainNew.isEnabled());
        assertFalse(activity.accountList.buttonMainUpdate.isEnabled());
        assertTrue(activity.accountList.buttonMainFinish.isEnabled());
        View row = row(0);
        assertFalse(row.findViewById(R.id.buttonAccountEdit).isEnabled());
        assertFalse(row.findViewById(R.id.buttonAccountDelete).isEnabled());
        assertFalse(row.findViewById(R.id.checkBoxAdminFlag).isEnabled());
        // The same accounts with admin logged in enable New and the row buttons again.
        start(2, "admin", user("admin", "admin1", null, "1"), user("op1", "pass1", null, "0"));
        assertTrue(activity.accountList.buttonMainNew.isEnabled());
        assertTrue(row(1).findViewById(R.id.buttonAccountEdit).isEnabled());
        // In mode 3 the same non-admin op1 may update and delete. The lock therefore depends on
        // the mode number as well as on the user's flag.
        start(3, "op1", user("admin", "admin1", null, "1"), user("op1", "pass1", null, "0"));
        assertTrue(activity.accountList.buttonMainUpdate.isEnabled());
        assertTrue(row(1).findViewById(R.id.buttonAccountDelete).isEnabled());
    }

    @Test
    public void newIsDisabledAtTheAccountLimit() throws Exception {
        // Exactly ACCOUNT_LIMIT accounts turn New off while Update stays on.
        UserAccountInfo[] accounts = new UserAccountInfo[UserAccountManager.ACCOUNT_LIMIT];
        for (int i = 0; i < accounts.length; i++) {
            accounts[i] = user("u" + i, null, null, "1");
        }
        start(3, null, accounts);
        assertFalse(activity.accountList.buttonMainNew.isEnabled());
        assertTrue(activity.accountList.buttonMainUpdate.isEnabled());
    }

    /**
     * Fills the first field without submitting, then enters the confirmation. Both values are thus
     * checked together on a single Next press.
     */
    private void password(String password, String confirmation) {
        ((EditText) activity.findViewById(R.id.editPassword)).setText(password);
        enter(R.id.editConfirmPassword, confirmation);
    }

    /**
     * Leaves the activity on whichever screen follows the password step: FormComplete, FormNFC, or
     * FormPassword again after an alert.
     */
    private void newAccount(String id, String password) {
        click(R.id.buttonMainNew);
        enter(R.id.editUserId, id);
        enter(R.id.editUserName, "Sato");
        enter(R.id.editOperationAuthority, "scan,print");
        password(password, password);
    }

    private static void nfcDevice() {
        // Both the package manager feature and the NFC shadow must report a reader. The test
        // withoutReaderTheCardModeNeedsAPassword relies on having neither.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
    }

    private void touchCard(byte... id) {
        // Asserts that reader mode is on before dispatching. A card touched while no screen is
        // reading fails here instead of being silently ignored.
        ShadowNfcAdapter reader = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        assertTrue(reader.isInReaderMode());
        reader.dispatchTagDiscovered(Tag.createMockTag(id, new int[] {1}, new Bundle[] {new Bundle()}, 0));
        idle();
    }

    @Test
    public void newAccountInputIsChecked() throws Exception {
        // Goes through ID, name, authority and password checks in that order. Each refused value
        // shows its own alert and keeps the same screen.
        start(2, null, user("admin", "admin1", null, "1"));
        click(R.id.buttonMainNew);
        enter(R.id.editUserId, "");
        assertAlert(R.string.errorDialogMsgNoInput);
        // The hyphen makes the ID fail the character check, even though it is otherwise
        // half-width.
        enter(R.id.editUserId, "ab-1");
        assertAlert(R.string.errorDialogMsgInputChar);
        // "admin" already exists, so the same-input alert shows and FormID stays.
        enter(R.id.editUserId, "admin");
        assertAlert(R.string.errorDialogMsgSameInput);
        assertTrue(screen() instanceof FormID);
        enter(R.id.editUserId, "user2");
        enter(R.id.editUserName, "");
        assertAlert(R.string.errorDialogMsgNoInput);
        enter(R.id.editUserName, "a&b");
        assertAlert(R.string.errorDialogMsgInputMark);
        // Two full-width characters pass the name check, which refuses only half-width marks such
        // as "&".
        enter(R.id.editUserName, "\u5c71\u7530");
        // A space is refused in the authority; a comma is accepted, as newAccount's "scan,print"
        // shows.
        enter(R.id.editOperationAuthority, "scan print");
        assertAlert(R.string.errorDialogMsgInputCharAndFewMarks);
        // An empty authority is accepted and stored as "".
        enter(R.id.editOperationAuthority, "");
        assertEquals("", activity.getUserAccountManager().getEditingUser().getOperationAuthority());
        password("", "");
        assertAlert(R.string.errorDialogMsgNoInput);
        password("abc1", "abc2");
        assertAlert(R.string.errorDialogMsgConfirmPass);
        // "@" fails the password character check even when the confirmation matches.
        password("p@ss", "p@ss");
        assertAlert(R.string.errorDialogMsgInputChar);
        // A password equal to another account's, here admin's "admin1", is refused as a duplicate.
        password("admin1", "admin1");
        assertAlert(R.string.errorDialogMsgSameInput);
        assertTrue(screen() instanceof FormPassword);
    }

    @Test
    public void cardIsReadInCardMode() throws Exception {
        nfcDevice();
        // Mode 4 on a device with a reader. The admin's card hash comes from "0a0b".
        start(4, null, user("admin", "admin1", "0a0b", "1"));
        // An empty password is accepted here and leads on to FormNFC with Skip hidden, so a card
        // is required.
        newAccount("user2", "");
        assertTrue(screen() instanceof FormNFC);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonFormSkip).getVisibility());
        // Bytes 0a 0b give the same hash as the admin's stored card, so the same-card alert shows.
        touchCard((byte) 0x0a, (byte) 0x0b);
        assertAlert(R.string.errorDialogMsgSameInputNfc);
        touchCard((byte) 0x01, (byte) 0xab);
        click(R.id.buttonFormFinish);
        // The new account gets no password; password2 holds the hash of the lowercase hex of the
        // tag ID, 0x01 0xab giving "01ab".
        assertEquals("", accounts().get(1).getPassword1());
        assertEquals(Util.encryptMD5("01ab"), accounts().get(1).getPassword2());
    }

    @Test
    public void cardStepIsSkippedInModeThreeOnceAPasswordIsSet() throws Exception {
        nfcDevice();
        // In mode 3, once a password is set, the card step shows Skip, and F3 skips straight to
        // FormComplete.
        start(3, null, user("admin", "admin1", null, "1"));
        newAccount("user2", "pw2");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonFormSkip).getVisibility());
        key(KeyEvent.KEYCODE_F3);
        assertTrue(screen() instanceof FormComplete);
    }

    @Test
    public void withoutReaderTheCardModeNeedsAPassword() throws Exception {
        // Without the NFC feature, mode 4 refuses an empty password. A valid password then
        // completes the account with no card step.
        start(4, null, user("admin", "admin1", "0a0b", "1"));
        newAccount("user2", "");
        assertAlert(R.string.errorDialogMsgNoInput);
        password("pw2", "pw2");
        assertTrue(screen() instanceof FormComplete);
    }

    @Test
    public void editAccountChangesTheRow() throws Exception {
        start(2, null, user("admin", "admin1", null, "1"), user("op1", "pass1", null, "0"));
        // Edit starts at FormName with the fields filled and Back disabled, so the ID screen
        // cannot be reached.
        clickRow(1, R.id.buttonAccountEdit);
        assertTrue(screen() instanceof FormName);
        assertEquals("Nameop1", ((EditText) activity.findViewById(R.id.editUserName)).getText().toString());
        assertFalse(activity.findViewById(R.id.buttonFormBack).isEnabled());
        enter(R.id.editUserName, "Tanaka");
        enter(R.id.editOperationAuthority, "print");
        password("newpw", "newpw");
        click(R.id.buttonFormFinish);
        View row = row(1);
        // The ID is kept while name, authority and password are replaced in place at row 1.
        assertEquals("op1", text(row, R.id.userID));
        assertEquals("Tanaka", text(row, R.id.userName));
        assertEquals("print", text(row, R.id.operationAuthority));
        assertEquals(Util.encryptMD5("newpw"), accounts().get(1).getPassword1());
    }

    @Test
    public void deleteAccountAfterConfirmation() throws Exception {
        start(2, null, user("admin", "admin1", null, "1"), user("op1", "pass1", null, "0"));
        clickRow(1, R.id.buttonAccountDelete);
        assertTrue(screen() instanceof FormDelete);
        // The confirmation texts are the label string followed directly by the value, with no
        // separator.
        assertEquals(activity.getString(R.string.labelDeleteUserId) + "op1", text(activity.findViewById(R.id.main), R.id.deleteUserId));
        assertEquals(activity.getString(R.string.labelDeleteUserName) + "Nameop1", text(activity.findViewById(R.id.main), R.id.deleteUserName));
        // OK removes the row, returns to the list and sets the change flag.
        click(R.id.buttonFormOK);
        assertTrue(screen() instanceof AccountList);
        assertEquals(1, activity.accountList.listAccount.getAdapter().getCount());
        assertEquals("admin", text(row(0), R.id.userID));
        assertTrue(activity.getUserAccountManager().isChangedFlagON());
    }

    @Test
    public void deleteIsRefusedWhenNoAdminWouldRemain() throws Exception {
        // A single account can never be deleted.
        start(3, null, user("admin", "admin1", null, "1"));
        clickRow(0, R.id.buttonAccountDelete);
        assertAlert(R.string.errorDialogMsgNoAccount);
        // In mode 2, deleting the password admin would leave only a card-only admin, which is
        // refused. Deleting the card admin is allowed.
        start(2, null, user("admin", "admin1", null, "1"), user("card", null, "0a0b", "1"));
        clickRow(0, R.id.buttonAccountDelete);
        assertAlert(R.string.attentionDialogMsgNeedPasswordAdmin);
        clickRow(1, R.id.buttonAccountDelete);
        assertTrue(screen() instanceof FormDelete);
        // In mode 4 the rule reverses: deleting the card admin, which would leave only a password
        // admin, is refused.
        start(4, null, user("admin", "admin1", null, "1"), user("card", null, "0a0b", "1"));
        clickRow(1, R.id.buttonAccountDelete);
        assertAlert(R.string.attentionDialogMsgNeedNFCAdmin);
        // op1 has both password and card but flag "0". Deleting the only admin is therefore
        // refused for having no admin left.
        start(3, null, user("admin", "admin1", null, "1"), user("op1", "pass1", "0a0b", "0"));
        clickRow(0, R.id.buttonAccountDelete);
        assertAlert(R.string.errorDialogMsgNoOneEnableSetting);
        assertTrue(screen() instanceof AccountList);
        assertEquals(2, accounts().size());
    }

    @Test
    public void deleteConfirmationCancelAndBack() throws Exception {
        start(3, null, user("admin", "admin1", null, "1"), user("op1", "pass1", null, "0"));
        clickRow(1, R.id.buttonAccountDelete);
        // F2 on the confirmation returns to the list but keeps op1 as the editing user. F1 also
        // returns and clears it.
        key(KeyEvent.KEYCODE_F2);
        assertTrue(screen() instanceof AccountList);
        assertEquals("op1", activity.getUserAccountManager().getEditingUser().getUserID());
        clickRow(1, R.id.buttonAccountDelete);
        key(KeyEvent.KEYCODE_F1);
        assertTrue(screen() instanceof AccountList);
        assertNull(activity.getUserAccountManager().getEditingUser());
        assertEquals(2, accounts().size());
        // Neither key removes anything or marks the list changed.
        assertFalse(activity.getUserAccountManager().isChangedFlagON());
    }

    @Test
    public void adminFlagFollowsTheCheckbox() throws Exception {
        start(3, null, user("admin", "admin1", null, "1"), user("op1", "pass1", null, "0"));
        // Checking a box sets the flag to "1" and marks the list changed. Admin can then be
        // unchecked because op1 is now an admin.
        clickRow(1, R.id.checkBoxAdminFlag);
        assertEquals("1", accounts().get(1).getEnableSettingFlag());
        assertTrue(activity.getUserAccountManager().isChangedFlagON());
        clickRow(0, R.id.checkBoxAdminFlag);
        assertEquals("0", accounts().get(0).getEnableSettingFlag());
        // The row view is kept so the same checkbox can be read after the refusal. Unchecking the
        // last admin shows the alert, re-checks the box and keeps flag "1".
        View last = row(1);
        last.findViewById(R.id.checkBoxAdminFlag).performClick();
        idle();
        assertAlert(R.string.errorDialogMsgNoOneEnableSetting);
        assertTrue(((CheckBox) last.findViewById(R.id.checkBoxAdminFlag)).isChecked());
        assertEquals("1", accounts().get(1).getEnableSettingFlag());
    }

    @Test
    public void updateHandsTheListToTheService() throws Exception {
        start(3, null, user("admin", "admin1", null, "1"), user("op1", "pass1", null, "0"));
        // Update with nothing changed opens no dialog at all.
        click(R.id.buttonMainUpdate);
        assertNull(ShadowDialog.getLatestDialog());
        clickRow(1, R.id.checkBoxAdminFlag);
        click(R.id.buttonMainUpdate);
        // With a change, Update shows a ProgressDialog. Within the same idle the service's reply
        // arrives, the dialog closes, the flag clears and the service holds "1".
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        ArrayList<View> shown = new ArrayList<View>();
        progress.getWindow().getDecorView().findViewsWithText(shown, "now update...", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
        assertFalse(progress.isShowing());
        assertFalse(activity.getUserAccountManager().isChangedFlagON());
        assertEquals("1", service.getUserAccounts().get(1).getEnableSettingFlag());
        clickRow(1, R.id.checkBoxAdminFlag);
        // The new checkbox change sets the flag again. A failed update result then leaves the
        // changes counted as unsaved.
        activity.myUpdateResultCallback.onUpdateResult(false);
        idle();
        assertTrue(activity.getUserAccountManager().isChangedFlagON());
    }

    @Test
    public void finishAsksWhenChangesAreUnsaved() throws Exception {
        start(3, null, user("admin", "admin1", null, "1"), user("op1", "pass1", null, "0"));
        clickRow(1, R.id.checkBoxAdminFlag);
        // Finish with unsaved changes asks first. The negative button keeps the app open; the
        // positive one finishes it.
        click(R.id.buttonMainFinish);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.attentionDialogMsgNoSave), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
        click(R.id.buttonMainFinish);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishWithoutChangesEndsTheApp() throws Exception {
        start(3, null, user("admin", "admin1", null, "1"));
        // With no unsaved changes, Finish ends the activity directly.
        click(R.id.buttonMainFinish);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void functionKeysMoveThroughTheScreens() throws Exception {
        start(3, null, user("admin", "admin1", null, "1"), user("op1", "pass1", null, "0"));
        // On the list, F2 starts a new account. In the form, F3 works as Next, and F2, CLEAR and
        // BACK each return to the previous screen.
        key(KeyEvent.KEYCODE_F2);
        assertTrue(screen() instanceof FormID);
        ((EditText) activity.findViewById(R.id.editUserId)).setText("user2");
        key(KeyEvent.KEYCODE_F3);
        assertTrue(screen() instanceof FormName);
        key(KeyEvent.KEYCODE_F2);
        assertTrue(screen() instanceof FormID);
        key(KeyEvent.KEYCODE_F3);
        key(KeyEvent.KEYCODE_CLEAR);
        assertTrue(screen() instanceof FormID);
        key(KeyEvent.KEYCODE_F3);
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(screen() instanceof FormID);
        // F1 cancels the wizard and clears the editing user.
        key(KeyEvent.KEYCODE_F1);
        assertTrue(screen() instanceof AccountList);
        assertNull(activity.getUserAccountManager().getEditingUser());
        clickRow(1, R.id.checkBoxAdminFlag);
        // F3 on the list runs an update, as the service's new flag shows.
        key(KeyEvent.KEYCODE_F3);
        assertEquals("1", service.getUserAccounts().get(1).getEnableSettingFlag());
        // BACK on the list detaches the screen, leaving the container empty; a touch brings
        // AccountList back, and F1 there finishes.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertNull(screen());
        activity.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
        assertTrue(screen() instanceof AccountList);
        key(KeyEvent.KEYCODE_F1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachAlertShowsItsOwnText() throws Exception {
        start(3, null, user("admin", "admin1", null, "1"));
        // Each row holds the dialog constant, title, message, positive label, and negative label
        // or 0 when only one button should be visible.
        int[][] alerts = {
            {AlertDialogFragment.ATTENTION_DIALOG_MSG_NO_SAVE, R.string.attentionDialogTitle, R.string.attentionDialogMsgNoSave, R.string.attentionDialogButtonClose, R.string.attentionDialogButtonCancel},
            {AlertDialogFragment.ERROR_DIALOG_MSG_NO_ONE_ENABLESETTING, R.string.errorDialogTitle, R.string.errorDialogMsgNoOneEnableSetting, R.string.errorDialogButtonOK, 0},
            {AlertDialogFragment.ERROR_DIALOG_MSG_NO_ACCOUNT, R.string.errorDialogTitle, R.string.errorDialogMsgNoAccount, R.string.errorDialogButtonOK, 0},
            {AlertDialogFragment.ERROR_DIALOG_MSG_NO_INPUT, R.string.errorDialogTitle, R.string.errorDialogMsgNoInput, R.string.errorDialogButtonOK, 0},
            {AlertDialogFragment.ERROR_DIALOG_MSG_SAME_INPUT, R.string.errorDialogTitle, R.string.errorDialogMsgSameInput, R.string.errorDialogButtonOK, 0},
            {AlertDialogFragment.ERROR_DIALOG_MSG_CONFIRM_PASS, R.string.errorDialogTitle, R.string.errorDialogMsgConfirmPass, R.string.errorDialogButtonOK, 0},
            {AlertDialogFragment.ERROR_DIALOG_MSG_INPUT_CHAR, R.string.errorDialogTitle, R.string.errorDialogMsgInputChar, R.string.errorDialogButtonOK, 0},
            {AlertDialogFragment.ERROR_DIALOG_MSG_INPUT_CHAR_FEW_MARKS, R.string.errorDialogTitle, R.string.errorDialogMsgInputCharAndFewMarks, R.string.errorDialogButtonOK, 0},
            {AlertDialogFragment.ERROR_DIALOG_MSG_INPUT_MARK, R.string.errorDialogTitle, R.string.errorDialogMsgInputMark, R.string.errorDialogButtonOK, 0},
            {AlertDialogFragment.ERROR_DIALOG_MSG_NO_INPUT_NFC, R.string.errorDialogTitle, R.string.errorDialogMsgNoInputNfc, R.string.errorDialogButtonOK, 0},
            {AlertDialogFragment.ERROR_DIALOG_MSG_SAME_INPUT_NFC, R.string.errorDialogTitle, R.string.errorDialogMsgSameInputNfc, R.string.errorDialogButtonOK, 0},
            {AlertDialogFragment.ERROR_DIALOG_MSG_NEED_NFC_ADMINACCOUNT, R.string.errorDialogTitle, R.string.attentionDialogMsgNeedNFCAdmin, R.string.errorDialogButtonOK, 0},
            {AlertDialogFragment.ERROR_DIALOG_MSG_NEED_PASSWORD_ADMINACCOUNT, R.string.errorDialogTitle, R.string.attentionDialogMsgNeedPasswordAdmin, R.string.errorDialogButtonOK, 0},
        };
        for (int[] alert : alerts) {
            activity.showAlertDialog(alert[0]);
            idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(activity.getString(alert[1]), shadowOf(dialog).getTitle().toString());
            assertEquals(activity.getString(alert[2]), shadowOf(dialog).getMessage().toString());
            assertEquals(activity.getString(alert[3]), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            // A hidden negative button counts as "", so rows with 0 assert that no second button
            // is visible.
            assertEquals(alert[4] == 0 ? "" : activity.getString(alert[4]), negative.getVisibility() == View.VISIBLE ? negative.getText().toString() : "");
            // Dismissing each alert keeps the latest-dialog lookup pointing at the next one.
            dialog.dismiss();
            idle();
        }
    }

    @Test
    public void rowButtonBarShowsAndHides() throws Exception {
        start(3, null, user("admin", "admin1", null, "1"));
        View row = row(0);
        UserAccountListAdapter adapter = activity.accountList.mAdapter;
        View bar = row.findViewById(R.id.linearLayout3);
        // Hiding sets the bar INVISIBLE and attaches an animation; showing again makes it VISIBLE,
        // and isButtonsVisible follows the state.
        adapter.showButtons(row, 0, 0, false);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        assertNotNull(bar.getAnimation());
        assertFalse(adapter.isButtonsVisible(row, 0, 0));
        adapter.showButtons(row, 0, 0, true);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(adapter.isButtonsVisible(row, 0, 0));
    }

    @Test
    public void updateSendsNothingOnceTheServiceIsGone() throws Exception {
        start(3, null, user("admin", "admin1", null, "1"), user("op1", "pass1", null, "0"));
        // Reports the service's binder as dead. Afterwards Update posts no dialog, the service
        // keeps "0" and the change stays unsaved.
        activity.deathRecipient.binderDied();
        clickRow(1, R.id.checkBoxAdminFlag);
        click(R.id.buttonMainUpdate);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("0", service.getUserAccounts().get(1).getEnableSettingFlag());
        assertTrue(activity.getUserAccountManager().isChangedFlagON());
    }
}
