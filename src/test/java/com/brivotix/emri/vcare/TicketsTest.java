/*
 * Tests tickets against the fake server: the support list, creating a ticket, a ticket's
 * conversation, closure answers, attachment downloads, push messages and the details screen.
 * Conversations are reached through openConversation, which taps a row of the driver's two tickets
 * and launches the intent the tap started. The tests read rows through AppHost's row helper and
 * check the server's stored Tickets, which some of them edit directly before acting. Pushes are
 * sent by calling MessagingService.onMessageReceived with a data map holding a code and an
 * identifier.
 */
package com.brivotix.emri.vcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivotix.emri.vcare.communication.MessagingService;
import com.brivotix.emri.vcare.model.Department;
import com.brivotix.emri.vcare.model.Project;
import com.brivotix.emri.vcare.model.Ticket;
import com.brivotix.emri.vcare.model.TicketType;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** Jobs 11 to 14 and 21: tickets, creating one, the conversation, details and push messages. */
public class TicketsTest extends AppHost {

    /**
     * Waits until the adapter holds exactly the expected count, and for zero also until the empty
     * view is shown. A wrong expected count keeps waitFor waiting.
     */
    private SupportActivity openSupport(final int tickets) throws Exception {
        final SupportActivity support = launch(SupportActivity.class);
        final RecyclerView list = support.findViewById(R.id.listTickets);
        waitFor("the tickets", () -> list.getAdapter().getItemCount() == tickets
                && (tickets > 0 || support.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE));
        return support;
    }

    /** Opens the conversation of the given row of the driver's tickets, as a tap on it does. */
    private TicketResponseActivity openConversation(int position) throws Exception {
        // Assumes the signed-in driver, who has 2 tickets; position 0 and position 1 select those
        // tickets in list order.
        SupportActivity support = openSupport(2);
        row((RecyclerView) support.findViewById(R.id.listTickets), position).performClick();
        Intent intent = shadowOf(support).getNextStartedActivity();
        assertEquals(TicketResponseActivity.class.getName(), intent.getComponent().getClassName());
        // The tap only records the intent, so the conversation is launched from it here.
        return launch(TicketResponseActivity.class, intent);
    }

    private static RecyclerView messages(TicketResponseActivity conversation) {
        return conversation.findViewById(R.id.listMessages);
    }

    /**
     * Reads the text of one view inside a message row, for example the action or the message body.
     */
    private static String message(TicketResponseActivity conversation, int position, int id) {
        return ((TextView) row(messages(conversation), position).findViewById(id)).getText().toString();
    }

    /**
     * Linear scan of the stored tickets by Id; returns the live object or null when absent, so
     * callers can edit it in place.
     */
    private static JSONObject storedTicket(String id) throws Exception {
        JSONArray tickets = server().data().getJSONArray("Tickets");
        for (int i = 0; i < tickets.length(); i++) {
            if (tickets.getJSONObject(i).getString("Id").equals(id)) {
                return tickets.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void supportListsTheEmployeesTickets() throws Exception {
        signIn(DRIVER, DRIVER_PASSWORD);
        RecyclerView list = openSupport(2).findViewById(R.id.listTickets);
        View first = row(list, 0);
        // Row 0 is the ticket waiting on a closure request, and row 1 is still open.
        assertEquals("# FLE-REP-101 / ", ((TextView) first.findViewById(R.id.labelPublicId)).getText().toString());
        assertEquals("Fleet Maintenance - Repair - Engine", ((TextView) first.findViewById(R.id.labelTicketType)).getText().toString());
        assertEquals("REQUESTED CLOSURE", ((TextView) first.findViewById(R.id.labelStatus)).getText().toString());
        assertEquals("Engine overheats on long runs", ((TextView) first.findViewById(R.id.labelMessage)).getText().toString());
        assertEquals("OPEN", ((TextView) row(list, 1).findViewById(R.id.labelStatus)).getText().toString());
    }

    @Test
    public void employeeWithoutTicketsSeesTheEmptyView() throws Exception {
        signIn(ERO, ERO_PASSWORD);
        // The ERO has no tickets, so the list is hidden in favour of the empty view, and the add
        // button still opens ticket creation.
        SupportActivity support = openSupport(0);
        assertEquals(View.GONE, support.findViewById(R.id.listTickets).getVisibility());
        support.findViewById(R.id.buttonAddTicket).performClick();
        assertEquals(CreateTicketActivity.class.getName(), shadowOf(support).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ticketIsCreatedWithItsMessageAndAttachment() throws Exception {
        signIn(DRIVER, DRIVER_PASSWORD);
        // The extras preselect all four spinners, down to the sub-type.
        Intent intent = new Intent(app, CreateTicketActivity.class)
                .putExtra(CreateTicketActivity.EXTRA_PROJECT_ID, "PRJ-108")
                .putExtra(CreateTicketActivity.EXTRA_DEPARTMENT_ID, "20E794D7-BDCE-41C2-B5F9-167E2CEC936E")
                .putExtra(CreateTicketActivity.EXTRA_TYPE_ID, "CBBB51F5-582F-4A7C-8A11-A4E480C7B574")
                .putExtra(CreateTicketActivity.EXTRA_SUB_TYPE_ID, "3A738DB8-880B-4784-BB83-EB4E203B88ED");
        final CreateTicketActivity create = launch(CreateTicketActivity.class, intent);
        final Spinner subTypes = create.findViewById(R.id.spinnerSubType);
        // The sub-types load after the type, so the test waits for all 3 before reading the
        // selections.
        waitFor("the sub-types", () -> subTypes.getCount() == 3);
        assertEquals("PRJ-108", ((Project) ((Spinner) create.findViewById(R.id.spinnerProject)).getSelectedItem()).id);
        assertEquals("Human Resources", ((Department) ((Spinner) create.findViewById(R.id.spinnerDepartment)).getSelectedItem()).name);
        assertEquals("Payroll", ((TicketType) ((Spinner) create.findViewById(R.id.spinnerType)).getSelectedItem()).name);
        assertEquals("Pay slip", ((TicketType) subTypes.getSelectedItem()).name);

        final TextInputLayout message = create.findViewById(R.id.inputMessage);
        // Submitting with an empty message only sets an error on that field.
        create.findViewById(R.id.buttonSubmit).performClick();
        assertEquals("Enter message", message.getError().toString());

        message.getEditText().setText("Pay slip of November is missing");
        final TextInputLayout vehicle = create.findViewById(R.id.inputVehicle);
        vehicle.getEditText().setText("XX00ZZ0000");
        create.findViewById(R.id.buttonSubmit).performClick();
        // An unknown vehicle number comes back as an error on its field once the server is asked.
        waitFor("the vehicle check", () -> vehicle.getError() != null);
        // Still 2 stored tickets, so the rejected vehicle created nothing.
        assertEquals(2, server().data().getJSONArray("Tickets").length());

        vehicle.getEditText().setText("TS10UB5678");
        create.findViewById(R.id.buttonAttach).performClick();
        // Attaches a small text file through AppHost's picker helper before the final submit.
        pick(create, "slip-note.txt", "No slip for November");
        create.findViewById(R.id.buttonSubmit).performClick();
        waitFor("the ticket to be created", create::isFinishing);
        assertEquals("Ticket created", notificationText(7401));

        // The new ticket is appended as the third entry. It stores the vehicle id resolved from
        // the registration typed, and its first message carries the text and one attachment id.
        JSONObject stored = server().data().getJSONArray("Tickets").getJSONObject(2);
        assertEquals("VEH-2", stored.getString("VehicleId"));
        assertEquals("3A738DB8-880B-4784-BB83-EB4E203B88ED", stored.getString("SubTypeId"));
        JSONObject first = stored.getJSONArray("Messages").getJSONObject(0);
        assertEquals("Pay slip of November is missing", first.getString("Message"));
        assertEquals(2, first.getInt("Type"));
        assertEquals(1, first.getJSONArray("AttachmentIds").length());
        // The support list now waits for 3 tickets, including the new one.
        openSupport(3);
    }

    @Test
    public void conversationShowsTheMessagesAndSendsAReply() throws Exception {
        signIn(DRIVER, DRIVER_PASSWORD);
        // Row 1 is the payroll ticket; its conversation starts with two messages.
        final TicketResponseActivity conversation = openConversation(1);
        assertEquals("# HUM-PAY-102", conversation.getTitle().toString());
        assertEquals("Ticket created", message(conversation, 0, R.id.labelAction));
        assertEquals("Ticket forwarded to Human Resources", message(conversation, 1, R.id.labelAction));
        assertEquals("Sent to payroll for a check", message(conversation, 1, R.id.labelMessage));

        ((TextInputLayout) conversation.findViewById(R.id.inputMessage)).getEditText().setText("Any news?");
        conversation.findViewById(R.id.buttonAttach).performClick();
        pick(conversation, "old-slip.pdf", "%PDF-1.4 old slip");
        // Sends the reply together with an attached PDF.
        conversation.findViewById(R.id.buttonSend).performClick();
        waitFor("the reply", () -> messages(conversation).getAdapter().getItemCount() == 3);
        assertEquals("Any news?", message(conversation, 2, R.id.labelMessage));
        // A plain reply is shown without an action layout.
        assertEquals(View.GONE, row(messages(conversation), 2).findViewById(R.id.layoutAction).getVisibility());
        JSONObject reply = storedTicket("TKT-2").getJSONArray("Messages").getJSONObject(2);
        // The reply is stored on that ticket as the third message, addressed to the HR employee,
        // with one attachment.
        assertEquals("EMP-HR-1", reply.getString("RecipientId"));
        assertEquals(1, reply.getJSONArray("AttachmentIds").length());
    }

    @Test
    public void replyThatCannotReachTheServerIsReported() throws Exception {
        signIn(DRIVER, DRIVER_PASSWORD);
        TicketResponseActivity conversation = openConversation(1);
        ((TextInputLayout) conversation.findViewById(R.id.inputMessage)).getEditText().setText("Any news?");
        // With the server stopped, the send fails: a toast is shown and the progress dialog has
        // closed.
        stopServer();
        conversation.findViewById(R.id.buttonSend).performClick();
        waitFor("the failure", () -> "Cannot send message. Try later.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void closureRequestCanBeAnsweredWithCloseOrReopen() throws Exception {
        signIn(DRIVER, DRIVER_PASSWORD);
        final TicketResponseActivity conversation = openConversation(0);
        // In the first ticket, message 2 is the closure request, which shows accept and decline
        // actions.
        View request = row(messages(conversation), 2);
        assertEquals(View.VISIBLE, request.findViewById(R.id.layoutActions).getVisibility());
        request.findViewById(R.id.labelPositiveAction).performClick();
        waitFor("the closing", () -> messages(conversation).getAdapter().getItemCount() == 4);
        // Accepting stores status 4 and adds a "Ticket closed" message, and the request's actions
        // are hidden.
        assertEquals(4, storedTicket("TKT-1").getInt("Status"));
        assertEquals("Ticket closed", message(conversation, 3, R.id.labelAction));
        assertEquals(View.GONE, row(messages(conversation), 2).findViewById(R.id.layoutActions).getVisibility());

        // Sets the stored status back to 3 and opens a fresh conversation, so the request can be
        // declined this time.
        storedTicket("TKT-1").put("Status", 3);
        final TicketResponseActivity again = openConversation(0);
        row(messages(again), 2).findViewById(R.id.labelNegativeAction).performClick();
        waitFor("the reopening", () -> messages(again).getAdapter().getItemCount() == 5);
        // Declining adds a fifth message and stores status 5.
        assertEquals(5, storedTicket("TKT-1").getInt("Status"));
    }

    @Test
    public void tappedAttachmentIsDownloaded() throws Exception {
        signIn(DRIVER, DRIVER_PASSWORD);
        TicketResponseActivity conversation = openConversation(0);
        ListView attachments = row(messages(conversation), 1).findViewById(R.id.listAttachments);
        // Builds the first attachment's row straight from the adapter to reach its name link.
        TextView name = attachments.getAdapter().getView(0, null, attachments).findViewById(R.id.textName);
        tapLink(name);
        // The download waits for the storage permission, which is granted here.
        answerPermission(conversation, 6603, true);

        waitFor("the downloaded notification", () -> notificationText(7403).equals("File downloaded: repair-bill.txt"));
        File saved = new File(Environment.getExternalStorageDirectory(), "VCare/Attachments/repair-bill.txt");
        // The file is saved under VCare/Attachments on external storage with the server's
        // contents.
        assertEquals("Engine repair: Rs 4500\n", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
    }

    @Test
    public void ticketResponsePushRefreshesTheOpenConversation() throws Exception {
        signIn(DRIVER, DRIVER_PASSWORD);
        final TicketResponseActivity conversation = openConversation(0);
        // Adds a fourth message to the stored ticket before the push, so the refresh has something
        // new to show.
        storedTicket("TKT-1").getJSONArray("Messages").put(new JSONObject().put("Id", "MSG-9").put("SenderId", "EMP-HR-1")
                .put("RecipientId", "EMP-1001").put("Message", "The mechanic will call you").put("Type", 1)
                .put("AttachmentIds", new JSONArray()).put("InsertDate", "02/03/2024 10:00:00.000").put("IsDeleted", false));

        push("TICKET_RESPONSE", "TKT-1");
        // A response push for a known ticket names it in the update notification.
        waitFor("the update notification", () -> notificationText(7501).equals("# FLE-REP-101 has been updated"));
        // The open conversation is updated only after the work started by the push has run, which
        // is why the count is checked after this call.
        deliverStartedServices();
        assertEquals(4, messages(conversation).getAdapter().getItemCount());
        assertEquals("The mechanic will call you", message(conversation, 3, R.id.labelMessage));

        shadowOf(conversation).clickMenuItem(R.id.menuDetails);
        Intent details = shadowOf(conversation).getNextStartedActivity();
        // The details menu passes the whole ticket as a parcelable extra.
        assertEquals("TKT-1", ((Ticket) details.getParcelableExtra(TicketDetailActivity.EXTRA_TICKET)).id);
    }

    /**
     * Builds and creates the service and hands it a message with only a data payload, as a real
     * push would arrive.
     */
    private void push(String code, String identifier) {
        Map<String, String> data = new HashMap<>();
        data.put("code", code);
        data.put("identifier", identifier);
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void testPushAndUnknownTicketPushNotify() throws Exception {
        // A TEST push needs no signed-in user and no identifier.
        push("TEST", null);
        assertEquals("Test Notification", notificationText(7502));
        push("TICKET_RESPONSE", "TKT-404");
        // An id the server does not know still gives an update notification, with generic text.
        waitFor("the generic notification", () -> notificationText(7501).equals("A ticket has been updated"));
    }

    @Test
    public void detailsShowTheTicket() throws Exception {
        signIn(DRIVER, DRIVER_PASSWORD);
        Ticket ticket = new Ticket();
        // Parses the ticket as the server returns it, so the details screen receives a real
        // Ticket.
        ticket.parseFromJson(new JSONObject(fetchTicket("TKT-1")));
        TicketDetailActivity details = launch(TicketDetailActivity.class,
                new Intent(app, TicketDetailActivity.class).putExtra(TicketDetailActivity.EXTRA_TICKET, ticket));
        assertEquals("# FLE-REP-101", details.getTitle().toString());
        assertEquals("108 Ambulance Services", text(details, R.id.labelProject));
        assertEquals("Engine", text(details, R.id.labelTicketSubType));
        assertEquals("TS09UA1234", text(details, R.id.labelVehicleRegistration));
        assertEquals("5 days", text(details, R.id.labelWaitTime));

        // Without a department and a type, the title uses the OTH prefix for both parts, while the
        // sub-type label is still filled.
        ticket.department = null;
        ticket.type = null;
        details = launch(TicketDetailActivity.class, new Intent(app, TicketDetailActivity.class).putExtra(TicketDetailActivity.EXTRA_TICKET, ticket));
        assertEquals("# OTH-OTH-101", details.getTitle().toString());
        assertEquals("Engine", text(details, R.id.labelTicketSubType));
    }

    private static String fetchTicket(String id) throws Exception {
        // Calls the support service synchronously and returns the raw body.
        return com.brivotix.emri.vcare.helper.Helper.getSupportRetrofit().getTicket(id).execute().body();
    }
}
