/*
 * Drives the sign-in and password-reset screens through their text input layouts against the fake
 * server. A right password stores the user context and starts the dashboard; a wrong one shows a
 * toast and stores nothing. Empty fields put errors on the input layouts and send nothing. A reset
 * is seen through the PasswordResets entries the server records. The login helper fills both
 * fields and taps the button without waiting, so each test picks its own condition to wait for.
 */
package com.brivotix.emri.vcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TextInputLayout;

import com.brivotix.emri.vcare.helper.PreferenceHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 and 3: sign in and password reset. */
public class SignInTest extends AppHost {

    /**
     * Writes into the EditText held inside the TextInputLayout with that id.
     */
    private void type(android.app.Activity activity, int input, String text) {
        ((TextInputLayout) activity.findViewById(input)).getEditText().setText(text);
    }

    /**
     * Launches a new login screen for each call, so a second call in one test works on a fresh
     * screen.
     */
    private LoginActivity login(String id, String password) {
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.inputEmail, id);
        type(login, R.id.inputPassword, password);
        login.findViewById(R.id.buttonLogin).performClick();
        return login;
    }

    @Test
    public void rightPasswordStoresTheUserAndOpensTheDashboard() throws Exception {
        final LoginActivity login = login(DRIVER, DRIVER_PASSWORD);
        // Sign-in answers asynchronously; the screen finishing marks that it succeeded.
        waitFor("sign in", login::isFinishing);

        assertEquals("E1001", PreferenceHelper.getUserContext(app).employee.publicId);
        assertEquals(DashboardActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        login(DRIVER, "wrong");
        waitFor("the refusal", () -> "Invalid Employee id or Password.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(PreferenceHelper.hasUserContext(app));
    }

    @Test
    public void emptyFieldsSendNothing() {
        // An empty id puts the error on the id field only; the password field has none.
        LoginActivity login = login("", "secret");
        assertEquals("Enter Employee Id", ((TextInputLayout) login.findViewById(R.id.inputEmail)).getError().toString());
        assertNull(((TextInputLayout) login.findViewById(R.id.inputPassword)).getError());

        login = login(DRIVER, "");
        assertEquals("Enter password", ((TextInputLayout) login.findViewById(R.id.inputPassword)).getError().toString());
        // Runs pending work, so that any request sent by mistake would have been answered before
        // checking that nothing was stored or started.
        idle();
        assertFalse(PreferenceHelper.hasUserContext(app));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordImageOpensTheResetAndAKnownIdClosesIt() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        // The image only starts the reset screen; Robolectric does not open it, so the test
        // launches it separately.
        login.findViewById(R.id.imageForgotPassword).performClick();
        assertEquals(ForgotPasswordActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        final ForgotPasswordActivity reset = launch(ForgotPasswordActivity.class);
        type(reset, R.id.inputEmail, ERO);
        reset.findViewById(R.id.buttonResetPassword).performClick();
        waitFor("the reset", reset::isFinishing);
        // The server records the reset under the public id that was typed.
        assertEquals(ERO, server().data().getJSONArray("PasswordResets").getJSONObject(0).getString("PublicId"));
    }

    @Test
    public void unknownIdOrEmptyFieldCannotBeReset() throws Exception {
        ForgotPasswordActivity reset = launch(ForgotPasswordActivity.class);
        // With nothing typed, the tap only sets an error on the id field.
        reset.findViewById(R.id.buttonResetPassword).performClick();
        assertEquals("Enter Employee Id", ((TextInputLayout) reset.findViewById(R.id.inputEmail)).getError().toString());

        // An unknown id is refused: a toast is shown, the screen stays open and the server records
        // no reset.
        type(reset, R.id.inputEmail, "E9999");
        reset.findViewById(R.id.buttonResetPassword).performClick();
        waitFor("the refusal", () -> "Cannot reset password. Try later.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(reset.isFinishing());
        assertTrue(server().data().getJSONArray("PasswordResets").length() == 0);
    }
}
