/*
 * Hosts the app under Robolectric for the tests. launch registers a given AuthenticateService for
 * the component MainActivity binds, takes the activity class from the manifest's launch intent,
 * and runs it through setup. It idles the main looper so the connection and first screen exist
 * before returning. The start test builds three accounts, launches, and prints each row and the
 * state of the three main buttons.
 */
package jp.dradania.ht.accounteditor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.dradania.ht.activeauthenticate.AuthenticateService;
import jp.dradania.ht.activeauthenticateuser.UserAccountInfo;

/**
 * The start: Robolectric hosts the app. The authentication service stand-in is bound for the
 * component that MainActivity binds, the manifest's launcher activity is launched, and the account
 * list is printed as the AccountList screen shows it. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Robolectric returns the service's binder only to bindService calls naming exactly this
     * package and class.
     */
    public static final ComponentName SERVICE = new ComponentName(
            "jp.dradania.ht.activeauthenticate", "jp.dradania.ht.activeauthenticate.AuthenticateService");

    /** Binds the service, launches the launcher activity and runs the main looper until it is idle. */
    public static MainActivity launch(AuthenticateService service) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This must happen before the activity starts; otherwise its bind finds no service.
        shadowOf(app).setComponentNameAndServiceForBindService(SERVICE, service);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass fails at once if the launcher class is not an Activity; the final cast
        // assumes it is MainActivity.
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume, so the views and the bind
        // request exist.
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        // Runs the queued connection callback and fragment transactions before the caller looks at
        // the screens.
        shadowOf(Looper.getMainLooper()).idle();
        return (MainActivity) activity;
    }

    @Test
    public void start() throws Exception {
        // Mode 2 with no current user, so every button should print as enabled.
        AuthenticateService service = new AuthenticateService(Arrays.asList(
                new UserAccountInfo("Administrator", "admin", Util.encryptMD5("admin1"), "", "", "1"),
                new UserAccountInfo("Operator", "op1", Util.encryptMD5("pass1"), "", "scan,print", "0"),
                new UserAccountInfo("Guest", "guest", Util.encryptMD5("guest1"), "", "scan", "0")),
                null, 2, 0);
        AccountList screen = launch(service).accountList;
        ListView list = screen.listAccount;
        System.out.println("name | ID | operation authority | admin");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built by the adapter, the same way AccountList fills the list.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println(((TextView) row.findViewById(R.id.userName)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.userID)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.operationAuthority)).getText() + " | "
                    + (((CheckBox) row.findViewById(R.id.checkBoxAdminFlag)).isChecked() ? "yes" : "no"));
        }
        System.out.println("New " + (screen.buttonMainNew.isEnabled() ? "enabled" : "disabled")
                + ", Update " + (screen.buttonMainUpdate.isEnabled() ? "enabled" : "disabled")
                + ", Finish " + (screen.buttonMainFinish.isEnabled() ? "enabled" : "disabled"));
    }
}
