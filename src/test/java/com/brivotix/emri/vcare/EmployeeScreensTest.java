/*
 * Tests the employee's own screens (profile, insurance, leave, pay slip, provident fund, uniform,
 * settings and about) against the fake server that AppHost provides. Each test signs in with a
 * stored account, launches a screen and waits for its asynchronous load. It then checks the
 * labels, the intents the screen started, the notifications or the JSON the server stored. Several
 * tests first edit or delete objects inside server().data() and then launch a screen, expecting it
 * to load the edited values. The helpers here open a screen until it has settled, tap links, and
 * find or remove server records by their EmployeeId.
 */
package com.brivotix.emri.vcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivotix.emri.vcare.helper.PreferenceHelper;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Jobs 6 to 10 and 18 to 20: the employee's own screens, settings and about. */
public class EmployeeScreensTest extends AppHost {

    /**
     * Launches the screen, then waits until the label with id filled has text or the empty layout
     * is visible, so one helper serves both the loaded case and the no-record case. A screen that
     * reaches neither state keeps waitFor waiting.
     */
    private <T extends android.app.Activity> T open(Class<T> type, final int filled) throws Exception {
        final T activity = launch(type);
        waitFor("the screen's data", () -> !text(activity, filled).isEmpty()
                || activity.findViewById(R.id.layoutEmpty).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** Taps the link in that label and answers the screen it opens. */
    private static Intent openLink(android.app.Activity activity, int label) {
        tapLink((TextView) activity.findViewById(label));
        // Robolectric records the intent without starting the screen, so callers read its
        // component and extras here; the result is null if the tap started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Taps the "Create Ticket" link and answers the screen it opens. */
    private Intent tapCreateTicket(android.app.Activity activity) {
        Intent intent = openLink(activity, R.id.labelLinkCreateTicket);
        // Checks the target before handing the intent back, so callers can read ticket extras
        // knowing they came from the create-ticket link.
        assertEquals(CreateTicketActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The download button of a month of the pay slip list. */
    private static View month(PaySlipActivity paySlip, int position) {
        // Rows are in list order: position 0 is the most recent month (last month in the download
        // test), 1 the month before it, and so on.
        return row((RecyclerView) paySlip.findViewById(R.id.listPaySlips), position).findViewById(R.id.imageDownload);
    }

    /**
     * Linear scan that returns the first object whose EmployeeId matches, or null when there is
     * none. Callers call put on the result, so the edit lands in the server's data. getString
     * throws if an entry has no EmployeeId.
     */
    private JSONObject record(String collection, String employeeId) throws Exception {
        JSONArray all = server().data().getJSONArray(collection);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("EmployeeId").equals(employeeId)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Walks backwards so that remove(i) cannot skip a match. For example, with matches at 1 and 2,
     * a forward loop would remove 1, shift the second match into index 1 and then move on to 2,
     * missing it.
     */
    private void removeAll(String collection, String employeeId) throws Exception {
        JSONArray all = server().data().getJSONArray(collection);
        for (int i = all.length() - 1; i >= 0; i--) {
            if (all.getJSONObject(i).getString("EmployeeId").equals(employeeId)) {
                all.remove(i);
            }
        }
    }

    /**
     * The profile is filled from the user stored by signIn, so no waiting is needed before reading
     * the labels.
     */
    @Test
    public void profileShowsTheStoredEmployeeAndLinksToATicket() throws Exception {
        signIn(DRIVER, DRIVER_PASSWORD);
        ProfileActivity profile = launch(ProfileActivity.class);
        assertEquals("Ravi Kumar", text(profile, R.id.labelEmployeeName));
        assertEquals("E1001", text(profile, R.id.labelEmployeeId));
        assertEquals("Male", text(profile, R.id.labelGender));
        assertEquals("9876543210", text(profile, R.id.labelPhone));
        assertEquals("Driver", text(profile, R.id.labelRole));
        assertEquals("108 Ambulance Services", text(profile, R.id.labelProject));

        // The profile's ticket link preselects the project and a sub-type through extras on the
        // create-ticket intent.
        Intent intent = tapCreateTicket(profile);
        assertEquals("PRJ-108", intent.getStringExtra(CreateTicketActivity.EXTRA_PROJECT_ID));
        assertEquals("0A7A7994-890C-4837-B752-89913D137683", intent.getStringExtra(CreateTicketActivity.EXTRA_SUB_TYPE_ID));
    }

    /**
     * The driver's mediclaim has three cards: the employee ("Self") at index 0, followed by the
     * beneficiaries, with the spouse at index 1.
     */
    @Test
    public void mediclaimShowsTheAmountAndACardForEachInsuredPerson() throws Exception {
        signIn(DRIVER, DRIVER_PASSWORD);
        InsuranceActivity insurance = open(InsuranceActivity.class, R.id.labelType);
        assertEquals("Mediclaim", text(insurance, R.id.labelType));
        assertEquals("300000.0", text(insurance, R.id.labelAmount));
        ViewGroup cards = insurance.findViewById(R.id.layoutWrapper);
        assertEquals(3, cards.getChildCount());
        assertEquals("Self", ((TextView) cards.getChildAt(0).findViewById(R.id.labelRelation)).getText().toString());
        assertEquals("Lakshmi Kumar", ((TextView) cards.getChildAt(1).findViewById(R.id.labelName)).getText().toString());
        assertEquals("Wife", ((TextView) cards.getChildAt(1).findViewById(R.id.labelRelation)).getText().toString());
        // From the insurance screen, the ticket link carries a type id rather than the sub-type id
        // the profile link sends.
        assertEquals("5AD160E4-1B18-4A0B-8107-21395CD0B071", tapCreateTicket(insurance).getStringExtra(CreateTicketActivity.EXTRA_TYPE_ID));
    }

    /**
     * Pausing and resuming makes the screen answer again; the test waits for the latest dialog to
     * close. Still having 3 cards, rather than 6, shows that the reload replaces the cards instead
     * of appending to them.
     */
    @Test
    public void returnToMediclaimKeepsOneCardForEachInsuredPerson() throws Exception {
        signIn(DRIVER, DRIVER_PASSWORD);
        ActivityController<InsuranceActivity> controller = Robolectric.buildActivity(InsuranceActivity.class).setup();
        final ViewGroup cards = controller.get().findViewById(R.id.layoutWrapper);
        waitFor("the cards", () -> cards.getChildCount() == 3);
        controller.pause().resume();
        waitFor("the answer on return", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, cards.getChildCount());
    }

    @Test
    public void mediclaimOfAStoredUserWithoutEmployeeShowsTheBeneficiaries() throws Exception {
        // Fetches the sign-in answer straight from the core service and stores it without its
        // "Employee" object, so the screen only has the stored user to work from.
        JSONObject user = new JSONObject(com.brivotix.emri.vcare.helper.Helper.getCoreRetrofit()
                .authenticateUser(DRIVER, DRIVER_PASSWORD, false).execute().body());
        user.remove("Employee");
        PreferenceHelper.setUserContext(app, user.toString());
        InsuranceActivity insurance = open(InsuranceActivity.class, R.id.labelType);
        ViewGroup cards = insurance.findViewById(R.id.layoutWrapper);
        // Without the employee, the Self card is missing: 2 cards, and the first is now the
        // spouse.
        assertEquals(2, cards.getChildCount());
        assertEquals("Wife", ((TextView) cards.getChildAt(0).findViewById(R.id.labelRelation)).getText().toString());
    }

    /**
     * The ERO account holds an ESIC policy, so the ESIC layout is shown with its number.
     */
    @Test
    public void esicShowsThePolicyAndNoRecordShowsTheEmptyLayout() throws Exception {
        signIn(ERO, ERO_PASSWORD);
        InsuranceActivity insurance = open(InsuranceActivity.class, R.id.labelType);
        assertEquals(View.VISIBLE, insurance.findViewById(R.id.layoutESIC).getVisibility());
        assertEquals("ESI-3344556677", text(insurance, R.id.labelESINumber));

        // Deleting every insurance record of that employee and opening a new screen makes the
        // server return nothing, so the empty layout shows and the status layout is gone.
        removeAll("Insurances", "EMP-2002");
        insurance = open(InsuranceActivity.class, R.id.labelType);
        assertEquals(View.VISIBLE, insurance.findViewById(R.id.layoutEmpty).getVisibility());
        assertEquals(View.GONE, insurance.findViewById(R.id.layoutStatus).getVisibility());
    }

    @Test
    public void leavesShowTheBalanceFromTheServer() throws Exception {
        signIn(DRIVER, DRIVER_PASSWORD);
        // The record's Leaves value is changed before the screen opens; seeing 15.0 proves the
        // opening balance comes from the server. The numbers are shown as decimals, so 15 appears
        // as "15.0".
        record("Leaves", "EMP-1001").put("Leaves", 15);
        LeaveActivity leave = open(LeaveActivity.class, R.id.labelOpeningEL);
        assertEquals("15.0", text(leave, R.id.labelOpeningEL));
        assertEquals("14.5", text(leave, R.id.labelClosingEL));
        assertEquals("2.0", text(leave, R.id.labelEarnedPL));
        assertEquals("30/11/2026", text(leave, R.id.labelLastUpdated));
    }

    @Test
    public void paySlipDownloadsThePdfOfTheMonth() throws Exception {
        signIn(DRIVER, DRIVER_PASSWORD);
        PaySlipActivity paySlip = launch(PaySlipActivity.class);
        RecyclerView months = paySlip.findViewById(R.id.listPaySlips);
        // Three months are listed for the driver.
        assertEquals(3, months.getAdapter().getItemCount());

        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // The expected name is the public id, the upper-cased short month name and the year. The
        // year is read from lastMonth, so in January it is the previous year, matching the
        // December slip.
        String name = "E1001_" + new SimpleDateFormat("MMM", Locale.getDefault()).format(lastMonth.getTime()).toUpperCase()
                + "-" + lastMonth.get(Calendar.YEAR) + ".pdf";
        month(paySlip, 0).performClick();
        // The download waits for the storage permission, which is granted here after the tap.
        answerPermission(paySlip, 6602, true);
        waitFor("the downloaded notification", () -> notificationText(7404).equals("File downloaded: " + name));

        File slip = new File(Environment.getExternalStorageDirectory(), "VCare/PaySlip/" + name);
        // ISO-8859-1 maps each byte to one char, so the binary PDF bytes survive intact for the
        // startsWith and contains checks.
        String pdf = new String(Files.readAllBytes(slip.toPath()), "ISO-8859-1");
        assertTrue(pdf.startsWith("%PDF-"));
        assertTrue(pdf.contains("Net pay: 20340.00"));

        // The month goes in English whatever the device language; the new notification opens its own slip.
        Locale.setDefault(Locale.FRANCE);
        // A second step back gives the month of row 1, two months ago.
        lastMonth.add(Calendar.MONTH, -1);
        final String earlier = "E1001_" + new SimpleDateFormat("MMM", Locale.ENGLISH).format(lastMonth.getTime()).toUpperCase()
                + "-" + lastMonth.get(Calendar.YEAR) + ".pdf";
        month(paySlip, 1).performClick();
        waitFor("the second notification", () -> notificationText(7404).equals("File downloaded: " + earlier));
        // The notification's content intent is a chooser. Its wrapped intent's data ends with the
        // newer file name, so the notification posted again under the same id now opens the second
        // slip and not the first.
        Intent chooser = shadowOf(notification(7404).contentIntent).getSavedIntent();
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().toString().endsWith(earlier));
    }

    @Test
    public void paySlipOfAMonthWithoutPayIsNotGeneratedYet() throws Exception {
        signIn(DRIVER, DRIVER_PASSWORD);
        // Moves the first employee's hire date to now, in the date format the server stores.
        server().data().getJSONArray("Employees").getJSONObject(0).put("HireDate",
                new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS", Locale.ROOT).format(new java.util.Date()));
        PaySlipActivity paySlip = launch(PaySlipActivity.class);
        // Row 2 is the oldest listed month. With the hire date moved to now it has no pay, so the
        // download ends in a refusal notification instead of a file.
        month(paySlip, 2).performClick();
        answerPermission(paySlip, 6602, true);
        waitFor("the refusal", () -> notificationText(7404).equals("Pay Slip has not generated yet"));
    }

    @Test
    public void refusedStoragePermissionCancelsTheDownload() throws Exception {
        signIn(DRIVER, DRIVER_PASSWORD);
        // With a rationale required, tapping download first shows the app's explanation dialog
        // instead of requesting straight away.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        PaySlipActivity paySlip = launch(PaySlipActivity.class);
        month(paySlip, 1).performClick();
        assertTrue(dialogMessage().startsWith("V Care requires the \"Storage\" permission"));

        // Denying the request cancels the download with a toast.
        answerPermission(paySlip, 6602, false);
        assertEquals("File download cancelled.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void providentFundShowsTheUanOrTheEmptyLayout() throws Exception {
        signIn(DRIVER, DRIVER_PASSWORD);
        // The driver has a UAN, which is shown as stored.
        ProvidentFundActivity fund = open(ProvidentFundActivity.class, R.id.labelUANumber);
        assertEquals("100200300400", text(fund, R.id.labelUANumber));
        ComponentName umang = new ComponentName("in.gov.umang.negd.g2c", "in.gov.umang.negd.g2c.Launcher");
        // Registers an activity of the suggested app's package with a launcher filter, so that the
        // suggestion link resolves to an installed launcher and the started intent names that
        // component.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(umang);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(umang, launcher);
        assertEquals(umang, openLink(fund, R.id.labelAppSuggestion).getComponent());

        // Signing in as the ERO, who has no provident fund record, gives the empty layout on a
        // fresh screen.
        signIn(ERO, ERO_PASSWORD);
        fund = open(ProvidentFundActivity.class, R.id.labelUANumber);
        assertEquals(View.VISIBLE, fund.findViewById(R.id.layoutEmpty).getVisibility());
    }

    @Test
    public void uniformShowsTheDispatchesOrNotAvailable() throws Exception {
        signIn(DRIVER, DRIVER_PASSWORD);
        UniformActivity uniform = open(UniformActivity.class, R.id.labelApronDispatchDetail);
        // A dispatched item shows its dispatch number and next issue date. Items without a
        // dispatch show "N/A" in both their dispatch and issue labels.
        assertEquals("Dispatch: DSP-7781", text(uniform, R.id.labelApronDispatchDetail));
        assertEquals("Next issue on: 01/03/2027", text(uniform, R.id.labelApronNextIssueDate));
        assertEquals("Dispatch: N/A", text(uniform, R.id.labelShoesDispatchDetail));
        assertEquals("Issued on: N/A", text(uniform, R.id.labelJacketIssueDate));

        // With no uniform requests left for the driver, a fresh screen shows the empty layout.
        removeAll("UniformRequests", "EMP-1001");
        uniform = open(UniformActivity.class, R.id.labelApronDispatchDetail);
        assertEquals(View.VISIBLE, uniform.findViewById(R.id.layoutEmpty).getVisibility());
    }

    @Test
    public void notificationSwitchSubscribesAndUnsubscribes() throws Exception {
        signIn(DRIVER, DRIVER_PASSWORD);
        SettingsActivity settings = launch(SettingsActivity.class);
        SwitchCompat notifications = settings.findViewById(R.id.switchNotifications);
        // The switch starts checked for the stored driver.
        assertTrue(notifications.isChecked());

        // The first attribute of the first employee is the stored notification setting; it is
        // watched as the switch changes.
        final JSONObject attribute = server().data().getJSONArray("Employees").getJSONObject(0).getJSONArray("Attributes").getJSONObject(0);
        notifications.setChecked(false);
        // Turning the switch off writes "FALSE" to the server, and turning it back on writes
        // "TRUE".
        waitFor("the unsubscription", () -> attribute.getString("Value").equals("FALSE"));
        notifications.setChecked(true);
        waitFor("the subscription", () -> attribute.getString("Value").equals("TRUE"));

        // With the server stopped, the change fails: the switch goes back to checked and a toast
        // reports it.
        stopServer();
        notifications.setChecked(false);
        waitFor("the switch to come back", notifications::isChecked);
        assertEquals("Cannot change notifications. Try later.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void testNotificationIsSentToTheInstanceTheDashboardRegistered() throws Exception {
        signIn(DRIVER, DRIVER_PASSWORD);
        DashboardActivity dashboard = launch(DashboardActivity.class);
        // The dashboard registers the push token in the background; the test waits until the
        // stored instance is marked active.
        waitFor("the push token registration", () -> PreferenceHelper.isDeviceInstanceActive(app));
        shadowOf(dashboard).clickMenuItem(R.id.menuSettings);
        // Launches settings from the intent the menu item started, as the app would.
        SettingsActivity settings = launch(SettingsActivity.class, shadowOf(dashboard).getNextStartedActivity());
        settings.findViewById(R.id.labelTestNotification).performClick();
        waitFor("the test push", () -> server().data().getJSONArray("Pushes").length() == 1);
        // The test push is recorded on the server with the token Firebase reports, so the push
        // goes to the instance the dashboard registered.
        assertEquals(FirebaseInstanceId.getInstance().getToken(),
                server().data().getJSONArray("Pushes").getJSONObject(0).getString("InstanceId"));
    }

    @Test
    public void aboutShowsTheNameAndVersion() {
        // About needs no signed-in user.
        AboutActivity about = launch(AboutActivity.class);
        assertEquals("V Care", text(about, R.id.labelName));
        assertEquals("Version 1.0", text(about, R.id.labelVersion));
    }
}
