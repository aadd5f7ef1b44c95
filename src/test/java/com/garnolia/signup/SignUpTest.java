/*
 * Runs sign-up from SplashActivity. The splash routes to ActivateActivity, the number is typed on
 * VerifyPhoneFragment, and the code from the SMS the test server logs is typed on
 * EnterCodeFragment. ThanksActivity then leads on to MainActivity. The helpers run in that order,
 * and shown() idles the main looper before it reads the fragment in content_frame. Other tests
 * cover a wrong code, server faults during the code check, an empty number, a test number with a
 * fixed code, and a splash with no server.
 */
package com.garnolia.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.garnolia.ActivateActivity;
import com.garnolia.AppTestBase;
import com.garnolia.MainActivity;
import com.garnolia.R;
import com.garnolia.SplashActivity;
import com.garnolia.ThanksActivity;
import com.garnolia.db.DaoMaster;
import com.garnolia.db.GetDeviceTable;
import com.garnolia.fragments.EnterCodeFragment;
import com.garnolia.fragments.PrivacyPolicyFragment;
import com.garnolia.fragments.VerifyPhoneFragment;
import com.garnolia.models.Country;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** Start and sign-up by phone, from SplashActivity, against the stub server. */
public class SignUpTest extends AppTestBase {
    /**
     * Kept so a test can take the activity through pause, stop and destroy.
     */
    private ActivityController<ActivateActivity> controller;
    private ActivateActivity activate;

    /** Starts SplashActivity and returns the intent it routes to once it has finished. */
    private Intent splash() throws InterruptedException {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash routes only once it is finishing, so the next started intent is read after
        // that.
        assertTrue(waitUntil(splash::isFinishing));
        return shadowOf(splash).getNextStartedActivity();
    }

    private Fragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return activate.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** From a fresh start to VerifyPhoneFragment, then sends the number typed with the US chosen. */
    private void sendNumber(String typed) throws InterruptedException {
        Intent next = splash();
        assertEquals(ActivateActivity.class.getName(), next.getComponent().getClassName());
        controller = Robolectric.buildActivity(ActivateActivity.class, next).setup();
        activate = controller.get();
        shown().getView().findViewById(R.id.activate_button).performClick();
        assertTrue(shown() instanceof VerifyPhoneFragment);
        // The privacy policy link, then Back, twice: the number screen comes back alone.
        for (int i = 0; i < 2; i++) {
            activate.findViewById(R.id.btn_privacy_policy).performClick();
            assertTrue(shown() instanceof PrivacyPolicyFragment);
            activate.onBackPressed();
            assertTrue(shown() instanceof VerifyPhoneFragment);
            // A count of one shows each policy visit was popped off rather than left beneath the
            // number screen.
            assertEquals(1, activate.getSupportFragmentManager().getFragments().size());
        }
        Spinner spinner = activate.findViewById(R.id.spinner);
        // Selects the entry named United States; the loop runs to the end, so if the name appeared
        // twice the last match would stay selected.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((Country) spinner.getItemAtPosition(i)).getName().equals("United States")) {
                spinner.setSelection(i);
            }
        }
        ((EditText) activate.findViewById(R.id.phone)).setText(typed);
        activate.findViewById(R.id.send).performClick();
    }

    private void enterCode(String code) {
        ((EditText) activate.findViewById(R.id.editText)).setText(code);
        activate.findViewById(R.id.verify_btn).performClick();
    }

    private String smsCode(String number) {
        // Takes the last SMS line logged for this number, so a resent code wins. With no such line
        // the code is empty, because lastIndexOf returns -1 and substring(0) of an empty string
        // stays empty.
        String sms = server.log().stream().filter(l -> l.startsWith("SMS to " + number + ": ")).reduce((a, b) -> b).orElse("");
        return sms.substring(sms.lastIndexOf(' ') + 1);
    }

    /** After the typed code: ThanksActivity opens, and its button MainActivity. */
    private void thanksToMain() throws InterruptedException {
        assertTrue(waitUntil(activate::isFinishing));
        // ActivateActivity hands over to ThanksActivity as it finishes.
        Intent thanks = shadowOf(activate).getNextStartedActivity();
        assertEquals(ThanksActivity.class.getName(), thanks.getComponent().getClassName());
        Activity thanksActivity = Robolectric.buildActivity(ThanksActivity.class, thanks).setup().get();
        thanksActivity.findViewById(R.id.continue_button).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(thanksActivity).getNextStartedActivity().getComponent().getClassName());
        // The logged-in flag is true by the time ThanksActivity hands over.
        assertTrue(prefs().getBoolean("IS_LOGGED_IN", false));
    }

    @Test
    public void newDeviceSignsUpWithSmsCodeThenStartsSignedInAndLogsOut() throws Exception {
        sendNumber("555 010-7002");
        assertTrue(waitUntil(() -> shown() instanceof EnterCodeFragment));
        // The typed spaces and dash are dropped, and the US country code 1 is put in front of the
        // ten digits.
        assertEquals("15550107002", prefs().getString("Number", ""));
        String deviceId = prefs().getString("DEVICE_ID", "");
        // Before the code is checked, the device is marked unknown; the next splash after sign-up
        // clears the mark.
        assertTrue(prefs().getBoolean("pref_is_device_unknown", false));
        enterCode(smsCode("15550107002"));
        thanksToMain();
        // The server's device record now names the new user.
        assertTrue(call("getportabledevice.json?udid=" + deviceId).contains("\"userId\":\"15550107002\""));

        Intent next = splash();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A second start keeps the same device id instead of storing a new one.
        assertEquals(deviceId, prefs().getString("DEVICE_ID", ""));
        assertEquals("15550107002", prefs().getString("temp_number", ""));
        assertFalse(prefs().getBoolean("pref_is_device_unknown", true));
        List<GetDeviceTable> rows = new DaoMaster(new DaoMaster.DevOpenHelper(app, "izone-db").getWritableDb()).newSession()
                .getGetDeviceTableDao().loadAll();
        // The splash leaves exactly one device answer in the app's database.
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).getJson().contains("validDevice"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        main.logout();
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // After logout, the splash routes back to sign-up.
        assertEquals(ActivateActivity.class.getName(), splash().getComponent().getClassName());
    }

    @Test
    public void wrongCodeShowsToastAndStays() throws Exception {
        sendNumber("5550107003");
        assertTrue(waitUntil(() -> shown() instanceof EnterCodeFragment));
        // Appending a digit makes the code wrong whatever its value.
        enterCode(smsCode("15550107003") + "9");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Attention Please! Wrong code entered"));
        assertTrue(shown() instanceof EnterCodeFragment);
        assertFalse(activate.isFinishing());
    }

    @Test
    public void codeCheckFreesTheScreenOnServerFaultsAndLeavingItCancelsQuietly() throws Exception {
        sendNumber("5550107004");
        assertTrue(waitUntil(() -> shown() instanceof EnterCodeFragment));
        String code = smsCode("15550107004");
        // Error statuses with no body, then a connection dropped at the user's look-up.
        View blocker = activate.findViewById(R.id.progress_blocker);
        failingServer();
        enterCode(code);
        assertTrue(waitUntil(() -> blocker.getVisibility() == View.GONE));
        // The arguments pair each request path with its answer body; the returned list collects
        // the requests made, and it is checked below for the SMS status call.
        List<String> requests = failingServer("/checkUserAccount.json", "{\"status\":{\"name\":\"validUserAccount\"}}", "/getuser.json", "");
        enterCode(code);
        assertTrue(waitUntil(() -> activate.getString(R.string.check_connection).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.GONE, blocker.getVisibility());

        // A minute on, the SMS status check, whose error status is let pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // A minute of main-looper time passes before the app asks for the SMS status.
        assertTrue(waitUntil(() -> requests.stream().anyMatch(r -> r.contains("api=sms_status"))));
        idleFor(500);

        // Leaving while the code is checked cancels the check quietly.
        enterCode(code);
        // Nothing is asserted after this; the test only needs no exception during the next 500 ms.
        controller.pause().stop().destroy();
        idleFor(500);
    }

    @Test
    public void emptyNumberShowsAlert() throws Exception {
        sendNumber("");
        assertEquals(activate.getString(R.string.enter_valid_number),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The alert keeps the user on the number screen.
        assertTrue(shown() instanceof VerifyPhoneFragment);
    }

    @Test
    public void testNumberWithFixedCodeNeedsNoSms() throws Exception {
        sendNumber("1111111111");
        assertTrue(waitUntil(() -> shown() instanceof EnterCodeFragment));
        enterCode("555555");
        thanksToMain();
        // No SMS is logged for the test number, so the fixed code 555555 is accepted without one.
        assertTrue(server.log().stream().noneMatch(l -> l.startsWith("SMS to")));
    }

    @Test
    public void unreachableServerStillRoutesToSignUp() throws Exception {
        server.stop();
        assertEquals(ActivateActivity.class.getName(), splash().getComponent().getClassName());
        // A device id is still stored even though no server answered.
        assertFalse(prefs().getString("DEVICE_ID", "").isEmpty());
    }
}
