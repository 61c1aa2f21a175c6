/*
 * Drives the transfer screens under Robolectric: it signs in, works the status, create and cancel
 * screens, and checks both what they show and what the server's data holds afterwards.
 * openTransfer returns a status screen only once its create button is visible. storedRequest looks
 * up one employee's entry in that data. In the create and cancel tests, the status screen records
 * an intent, and the test launches that screen from the intent itself. Each of those tests submits
 * once without a document, expecting a refusal, then attaches a file and submits again.
 */
package com.brivotix.emri.vcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Jobs 15 to 17: the transfer status, creating a request and cancelling it. */
public class TransferTest extends AppHost {

    private TransferRequestActivity openTransfer() throws Exception {
        final TransferRequestActivity transfer = launch(TransferRequestActivity.class);
        waitFor("the transfer status", () -> transfer.findViewById(R.id.buttonCreateRequest).getVisibility() == View.VISIBLE);
        return transfer;
    }

    private JSONObject storedRequest(String employeeId) throws Exception {
        // Reads the TransferRequests array afresh on each pass and returns the first exact,
        // case-sensitive EmployeeId match, or null when none matches.
        for (int i = 0; i < server().data().getJSONArray("TransferRequests").length(); i++) {
            JSONObject request = server().data().getJSONArray("TransferRequests").getJSONObject(i);
            if (request.getString("EmployeeId").equals(employeeId)) {
                return request;
            }
        }
        return null;
    }

    @Test
    public void statusShowsTheRequestAndDownloadsItsAttachment() throws Exception {
        signIn(DRIVER, DRIVER_PASSWORD);
        TransferRequestActivity transfer = openTransfer();
        assertEquals("Hyderabad", text(transfer, R.id.labelCurrentDistrict));
        assertEquals("Warangal", text(transfer, R.id.labelTransferDistrict));
        assertEquals("4", text(transfer, R.id.labelQueueNumber));
        assertEquals("Waiting", text(transfer, R.id.labelStatus));

        tapLink((TextView) transfer.findViewById(R.id.labelAttachment));
        waitFor("the downloaded notification", () -> notificationText(7503).equals("File downloaded: transfer-letter.pdf"));
        File saved = new File(Environment.getExternalStorageDirectory(), "VCare/Attachments/transfer-letter.pdf");
        // ISO-8859-1 maps each byte to one char, so binary PDF content decodes without loss for
        // the prefix check.
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "ISO-8859-1").startsWith("%PDF-"));
    }

    @Test
    public void createScreenFromTheEmptyStatusStoresTheRequestWithItsDocument() throws Exception {
        signIn(ERO, ERO_PASSWORD);
        // Built directly rather than through launch because the test needs this controller later
        // to pause, stop and restart the opener.
        ActivityController<TransferRequestActivity> opener = Robolectric.buildActivity(TransferRequestActivity.class).setup();
        final TransferRequestActivity transfer = opener.get();
        // This user has no request, so the empty layout is awaited, and the create button opens
        // the create screen without a choice dialog.
        waitFor("the transfer status", () -> transfer.findViewById(R.id.layoutEmpty).getVisibility() == View.VISIBLE);
        transfer.findViewById(R.id.buttonCreateRequest).performClick();
        // Robolectric only records the started intent, so the test checks its target and launches
        // that screen itself.
        Intent intent = shadowOf(transfer).getNextStartedActivity();
        assertEquals(CreateTransferRequestActivity.class.getName(), intent.getComponent().getClassName());

        // As on a device: the opener pauses, the new screen starts and binds, then the opener stops.
        opener.pause();
        final CreateTransferRequestActivity create = launch(CreateTransferRequestActivity.class, intent);
        opener.stop();
        final Spinner districts = create.findViewById(R.id.spinnerDistrict);
        waitFor("the districts", () -> districts.getCount() == 3);
        // Position 2 is the third of the three districts, which the server stores as DST-03.
        districts.setSelection(2);

        create.findViewById(R.id.buttonSubmit).performClick();
        assertEquals("Attach a document", ShadowToast.getTextOfLatestToast());
        // The refused submit must leave no request stored for this employee.
        assertEquals(null, storedRequest("EMP-2002"));

        create.findViewById(R.id.buttonAttach).performClick();
        pick(create, "posting-order.pdf", "%PDF-1.4 order");
        assertEquals("posting-order.pdf", text(create, R.id.labelFile));
        create.findViewById(R.id.buttonSubmit).performClick();
        waitFor("the request to be sent", create::isFinishing);

        JSONObject stored = storedRequest("EMP-2002");
        // The server stores Status 1 and QueueNumber 0 for a new request.
        assertEquals(1, stored.getInt("Status"));
        assertEquals("DST-03", stored.getString("RequestedDistrictId"));
        // Bringing the opener back to the front lets it reload, after which the stored queue
        // number 0 shows as "Not assigned".
        opener.restart().start().resume();
        waitFor("the new status", () -> text(transfer, R.id.labelStatus).equals("Requested"));
        assertEquals("Not assigned", text(transfer, R.id.labelQueueNumber));
        assertEquals("posting-order.pdf", ((JSONObject) server().data().getJSONArray("Files").get(2)).getString("Name"));
    }

    @Test
    public void cancelChoiceCancelsTheRequest() throws Exception {
        signIn(DRIVER, DRIVER_PASSWORD);
        TransferRequestActivity transfer = openTransfer();
        transfer.findViewById(R.id.buttonCreateRequest).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent intent = shadowOf(transfer).getNextStartedActivity();
        assertEquals(CancelTransferRequestActivity.class.getName(), intent.getComponent().getClassName());

        final CancelTransferRequestActivity cancel = launch(CancelTransferRequestActivity.class, intent);
        assertEquals("Hyderabad", text(cancel, R.id.labelCurrentDistrict));
        assertEquals("Warangal", text(cancel, R.id.labelTransferDistrict));
        cancel.findViewById(R.id.buttonSubmit).performClick();
        assertEquals("Attach a document", ShadowToast.getTextOfLatestToast());

        cancel.findViewById(R.id.buttonAttach).performClick();
        pick(cancel, "withdrawal.pdf", "%PDF-1.4 withdrawal");
        cancel.findViewById(R.id.buttonSubmit).performClick();
        waitFor("the cancellation", cancel::isFinishing);
        // The server stores Status 5 on a cancellation.
        assertEquals(5, storedRequest("EMP-1001").getInt("Status"));
        // Opens a fresh status screen to read the status after the cancellation.
        assertEquals("Cancelled", text(openTransfer(), R.id.labelStatus));
    }
}
