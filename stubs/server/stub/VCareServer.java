/*
 * Stand-in for the V Care web services (Core, Management, Finance, Fleet, Resource, Support and
 * Communication), which can't be had here. One small HTTP server serves all seven on 127.0.0.1
 * under /api/<Name>Service.svc/. It keeps its data, seeded from vcare-seed.json (stubs/data), and
 * computes every answer from the request and that data, in the shapes the app's models parse.
 *
 * Run alone: mvn -q test-compile exec:java (README); tests start it in-process.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class VCareServer {
    public static final int DEFAULT_PORT = 18765;

    private final HttpServer server;
    private JSONObject data;
    private int nextId;

    public VCareServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        reset();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new VCareServer(port).start();
        System.out.println("V Care stub server listening on http://127.0.0.1:" + port + "/api/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Puts the data back as the seed file has it. */
    public synchronized void reset() {
        try (InputStream in = VCareServer.class.getResourceAsStream("/vcare-seed.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            nextId = 1000;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read the seed data", e);
        }
    }

    /** The data as it stands, for a look at what the calls changed. */
    public synchronized JSONObject data() {
        return data;
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    /** A parsed request: its fields (form or multipart) and the files it carried. */
    static class Request {
        final String path;
        final Map<String, String> fields = new HashMap<>();
        final List<JSONObject> files = new ArrayList<>();

        Request(String path) {
            this.path = path;
        }

        String field(String name) {
            return fields.containsKey(name) ? fields.get(name) : "";
        }
    }

    /** An answer: a status, a content type and the bytes. */
    static class Answer {
        final int code;
        final String type;
        final byte[] body;

        Answer(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Answer json(Object value) {
            return new Answer(200, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Answer status(int code) {
            return new Answer(code, "text/plain", new byte[0]);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            Request request = parse(exchange);
            synchronized (this) {
                answer = answer(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = Answer.status(500);
        }
        exchange.getResponseHeaders().set("Content-Type", answer.type);
        exchange.sendResponseHeaders(answer.code, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    private Request parse(HttpExchange exchange) throws IOException, JSONException {
        Request request = new Request(URLDecoder.decode(exchange.getRequestURI().getRawPath()
                .substring("/api/".length()), "UTF-8"));
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null) {
            return request;
        }
        if (type.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    request.fields.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        } else if (type.startsWith("multipart/form-data")) {
            parseMultipart(request, body, ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1));
        }
        return request;
    }

    /** Splits a multipart body at its boundaries; a part with a filename is a file. */
    private void parseMultipart(Request request, byte[] body, byte[] boundary) throws JSONException {
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersStart = start + boundary.length + 2;
            int next = indexOf(body, boundary, headersStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String name = headerValue(headers, "name");
            String fileName = headerValue(headers, "filename");
            if (fileName != null) {
                String contentType = "application/octet-stream";
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase(Locale.ROOT).startsWith("content-type:")) {
                        contentType = line.substring(13).trim();
                    }
                }
                request.files.add(new JSONObject().put("Name", fileName).put("ContentType", contentType)
                        .put("Data", Base64.getEncoder().encodeToString(content)).put("Size", content.length));
            } else if (name != null) {
                request.fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static String headerValue(String headers, String key) {
        String marker = "; " + key + "=\"";
        int at = headers.indexOf(marker);
        if (at < 0) {
            return null;
        }
        int from = at + marker.length();
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- Routing -------------------------------------------------------------------------------

    private Answer answer(Request request) throws JSONException, ParseException {
        String[] parts = request.path.split("/", 2);
        String service = parts[0].replace("Service.svc", "");
        String call = parts.length > 1 ? parts[1] : "";
        switch (service) {
            case "Core":
                return core(call, request);
            case "Management":
                return management(call, request);
            case "Finance":
                return finance(call, request);
            case "Fleet":
                if (call.startsWith("Vehicle/Registration/")) {
                    JSONObject vehicle = find("Vehicles", "Registration", call.substring(21));
                    return vehicle == null ? Answer.status(404) : Answer.json(vehicle);
                }
                break;
            case "Resource":
                return resource(call, request);
            case "Support":
                return support(call, request);
            case "Communication":
                return communication(call, request);
        }
        return Answer.status(404);
    }

    private Answer core(String call, Request request) throws JSONException {
        switch (call) {
            case "User/Authenticate": {
                JSONObject employee = find("Employees", "PublicId", request.field("PublicId"));
                JSONObject user = employee == null ? null : find("Users", "EmployeeId", employee.getString("Id"));
                if (user == null || !user.getString("Password").equals(request.field("Password"))) {
                    return Answer.status(401);
                }
                JSONObject answer = new JSONObject(user.toString());
                answer.remove("Password");
                if (Boolean.parseBoolean(request.field("ReturnEmployee"))) {
                    answer.put("Employee", employee);
                }
                return Answer.json(answer);
            }
            case "User/Password/Reset": {
                if (find("Employees", "PublicId", request.field("PublicId")) == null) {
                    return Answer.status(404);
                }
                JSONObject reset = new JSONObject().put("PublicId", request.field("PublicId")).put("InsertDate", now());
                data.getJSONArray("PasswordResets").put(reset);
                return Answer.json(reset);
            }
            case "District":
                return Answer.json(data.getJSONArray("Districts"));
            case "Project":
                return Answer.json(data.getJSONArray("Projects"));
        }
        return Answer.status(404);
    }

    private Answer management(String call, Request request) throws JSONException {
        if (call.equals("Device/Add")) {
            JSONObject device = find("Devices", "DeviceId", request.field("DeviceId"));
            if (device == null) {
                device = record().put("DeviceId", request.field("DeviceId"));
                data.getJSONArray("Devices").put(device);
            }
            device.put("Type", Integer.parseInt(request.field("Type"))).put("Manufacturer", request.field("Manufacturer"))
                    .put("Model", request.field("Model")).put("Build", request.field("Build")).put("UpdateDate", now());
            return Answer.json(device);
        }
        if (!call.startsWith("Device/Instance/")) {
            return Answer.status(404);
        }
        JSONArray instances = data.getJSONArray("DeviceInstances");
        String deviceId = request.field("DeviceId");
        String employeeId = request.field("EmployeeId");
        String instanceId = request.field("InstanceId");
        int index = -1;
        for (int i = 0; i < instances.length(); i++) {
            JSONObject instance = instances.getJSONObject(i);
            if (instance.getString("DeviceId").equals(deviceId) && instance.getString("EmployeeId").equals(employeeId)
                    && (!call.endsWith("Remove") || instance.getString("InstanceId").equals(instanceId))) {
                index = i;
            }
        }
        switch (call.substring("Device/Instance/".length())) {
            case "Add":
            case "Update": {
                JSONObject instance = index >= 0 ? instances.getJSONObject(index)
                        : record().put("DeviceId", deviceId).put("EmployeeId", employeeId);
                if (index < 0) {
                    instances.put(instance);
                }
                instance.put("InstanceId", instanceId).put("UpdateDate", now());
                return Answer.json(instance);
            }
            case "Remove":
                if (index < 0) {
                    return Answer.status(404);
                }
                return Answer.json(instances.remove(index));
        }
        return Answer.status(404);
    }

    private Answer finance(String call, Request request) throws JSONException, ParseException {
        String employeeId = request.field("EmployeeId");
        if (call.equals("ProvidentFund/Employee")) {
            JSONObject fund = find("ProvidentFunds", "EmployeeId", employeeId);
            return fund == null ? new Answer(200, "text/plain", new byte[0]) : Answer.json(fund);
        }
        if (!call.equals("PayRoll/Employee/SalarySlip")) {
            return Answer.status(404);
        }
        JSONObject employee = find("Employees", "Id", employeeId);
        JSONObject pay = find("Pay", "EmployeeId", employeeId);
        int month = monthIndex(request.field("Month"));
        if (employee == null || pay == null || month < 0 || !request.field("Year").matches("\\d{4}")) {
            return Answer.status(400);
        }
        // Payroll rows run from the month of hire up to the month before this one.
        int slipMonth = Integer.parseInt(request.field("Year")) * 12 + month;
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int thisMonth = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
        calendar.setTime(date(employee.getString("HireDate")));
        int hireMonth = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
        if (slipMonth < hireMonth || slipMonth >= thisMonth) {
            return Answer.status(400);
        }
        JSONObject person = employee.getJSONObject("Person");
        double basic = pay.getDouble("Basic");
        double allowances = pay.getDouble("Allowances");
        double deductions = pay.getDouble("Deductions");
        String[] lines = {
                "V Care - Salary Slip " + request.field("Month") + " " + request.field("Year"),
                "Employee: " + person.getString("FirstName") + " " + person.optString("LastName") + " (" + employee.getString("PublicId") + ")",
                String.format(Locale.ROOT, "Basic: %.2f", basic),
                String.format(Locale.ROOT, "Allowances: %.2f", allowances),
                String.format(Locale.ROOT, "Deductions: %.2f", deductions),
                String.format(Locale.ROOT, "Net pay: %.2f", basic + allowances - deductions)};
        return new Answer(200, "application/pdf", pdf(lines));
    }

    private Answer resource(String call, Request request) throws JSONException {
        String employeeId = request.field("EmployeeId");
        switch (call) {
            case "Employee/Insurance":
                return orNotFound(find("Insurances", "EmployeeId", employeeId));
            case "Employee/Leaves": {
                JSONArray leaves = filter("Leaves", "EmployeeId", employeeId);
                if (leaves.length() == 0) {
                    return Answer.status(404);
                }
                String updated = leaves.getJSONObject(0).getString("InsertDate");
                for (int i = 0; i < leaves.length(); i++) {
                    String date = leaves.getJSONObject(i).optString("UpdateDate", "");
                    updated = date.isEmpty() ? updated : date;
                }
                return Answer.json(new JSONObject().put("Leaves", leaves).put("LastUpdatedDate", updated));
            }
            case "Employee/Uniform": {
                JSONArray requests = filter("UniformRequests", "EmployeeId", employeeId);
                return requests.length() == 0 ? Answer.status(404) : Answer.json(requests);
            }
            case "Employee/Transfer":
                return orNotFound(transfer(find("TransferRequests", "EmployeeId", employeeId)));
            case "Employee/Transfer/Request": {
                JSONObject employee = find("Employees", "Id", employeeId);
                if (employee == null || find("Districts", "Id", request.field("TransferDistrictId")) == null || request.files.isEmpty()) {
                    return Answer.status(400);
                }
                JSONObject transfer = find("TransferRequests", "EmployeeId", employeeId);
                if (transfer == null) {
                    transfer = record().put("EmployeeId", employeeId);
                    data.getJSONArray("TransferRequests").put(transfer);
                }
                transfer.put("CurrentDistrictId", employee.getString("LocationId"))
                        .put("RequestedDistrictId", request.field("TransferDistrictId"))
                        .put("Status", 1).put("QueueNumber", 0).put("CanRequest", false).put("UpdateDate", now())
                        .put("AttachmentId", store("Resource", request.files.get(0), transfer.getString("Id"), 2));
                return Answer.json(transfer(transfer));
            }
            case "Employee/Transfer/Cancel": {
                JSONObject transfer = find("TransferRequests", "EmployeeId", employeeId);
                if (transfer == null || request.files.isEmpty()) {
                    return Answer.status(404);
                }
                transfer.put("Status", 5).put("CanRequest", true).put("UpdateDate", now())
                        .put("AttachmentId", store("Resource", request.files.get(0), transfer.getString("Id"), 2));
                return Answer.json(transfer(transfer));
            }
        }
        return call.startsWith("File/") ? file("Resource", call.substring(5)) : Answer.status(404);
    }

    private Answer support(String call, Request request) throws JSONException {
        switch (call) {
            case "Department":
                return Answer.json(filter("Departments", "ParentId", request.field("ParentId")));
            case "Department/TicketType": {
                JSONArray types = filter("TicketTypes", "DepartmentId", request.field("DepartmentId"));
                JSONArray topLevel = new JSONArray();
                for (int i = 0; i < types.length(); i++) {
                    if (types.getJSONObject(i).getString("ParentId").isEmpty()) {
                        topLevel.put(types.getJSONObject(i));
                    }
                }
                return Answer.json(topLevel);
            }
            case "TicketType":
                return Answer.json(filter("TicketTypes", "ParentId", request.field("ParentId")));
            case "Ticket": {
                JSONArray tickets = filter("Tickets", "CreatorId", request.field("CreatorId"));
                JSONArray answer = new JSONArray();
                for (int i = 0; i < tickets.length(); i++) {
                    answer.put(ticket(tickets.getJSONObject(i)));
                }
                return Answer.json(answer);
            }
            case "Ticket/Create": {
                JSONObject department = find("Departments", "Id", request.field("DepartmentId"));
                if (department == null || find("Employees", "Id", request.field("CreatorId")) == null) {
                    return Answer.status(400);
                }
                JSONObject vehicle = find("Vehicles", "Registration", request.field("VehicleNumber"));
                JSONObject ticket = record().put("LegacyPublicId", "").put("PublicId", String.valueOf(nextId))
                        .put("CreatorId", request.field("CreatorId")).put("ProjectId", request.field("ProjectId"))
                        .put("DepartmentId", department.getString("Id")).put("TypeId", request.field("TypeId"))
                        .put("SubTypeId", request.field("SubTypeId")).put("AssigneeId", department.getString("AssigneeId"))
                        .put("VehicleId", vehicle == null ? "" : vehicle.getString("Id")).put("Status", 1)
                        .put("UpdateDate", now()).put("Messages", new JSONArray());
                data.getJSONArray("Tickets").put(ticket);
                addMessage(ticket, ticket.getString("CreatorId"), ticket.getString("AssigneeId"),
                        request.field("Message"), Integer.parseInt(request.field("Type")), request.files);
                return Answer.json(ticket(ticket));
            }
            case "Ticket/Respond":
            case "Ticket/Close":
            case "Ticket/Reopen": {
                JSONObject ticket = find("Tickets", "Id", request.field("TicketId"));
                if (ticket == null) {
                    return Answer.status(404);
                }
                if (call.equals("Ticket/Respond")) {
                    addMessage(ticket, request.field("SenderId"), request.field("RecipientId"), request.field("Message"),
                            Integer.parseInt(request.field("Type")), request.files);
                } else {
                    boolean close = call.equals("Ticket/Close");
                    ticket.put("Status", close ? 4 : 5);
                    addMessage(ticket, ticket.getString("CreatorId"), ticket.getString("AssigneeId"),
                            request.field("Message"), close ? 6 : 7, request.files);
                }
                ticket.put("UpdateDate", now());
                return Answer.json(ticket(ticket));
            }
        }
        if (call.startsWith("Ticket/")) {
            return orNotFound(ticket(find("Tickets", "Id", call.substring(7))));
        }
        return call.startsWith("File/") ? file("Support", call.substring(5)) : Answer.status(404);
    }

    private Answer communication(String call, Request request) throws JSONException {
        if (call.equals("Notification/Test")) {
            // A registered instance is sent the test push, which is kept as sent.
            JSONObject instance = find("DeviceInstances", "InstanceId", request.field("InstanceId"));
            if (instance == null) {
                return Answer.status(404);
            }
            JSONObject push = record().put("InstanceId", instance.getString("InstanceId")).put("Code", "TEST");
            data.getJSONArray("Pushes").put(push);
            return Answer.json(push);
        }
        boolean subscribe = call.equals("Notification/Subscribe");
        if (!subscribe && !call.equals("Notification/Unsubscribe")) {
            return Answer.status(404);
        }
        JSONObject employee = find("Employees", "Id", request.field("EmployeeId"));
        if (employee == null) {
            return Answer.status(404);
        }
        JSONArray attributes = employee.getJSONArray("Attributes");
        JSONObject setting = null;
        for (int i = 0; i < attributes.length(); i++) {
            if (attributes.getJSONObject(i).getInt("Type") == 1) {
                setting = attributes.getJSONObject(i);
            }
        }
        if (setting == null) {
            setting = record().put("AssociatedId", employee.getString("Id")).put("AssociationType", 1).put("Type", 1);
            attributes.put(setting);
        }
        setting.put("Value", subscribe ? "TRUE" : "FALSE").put("UpdateDate", now());
        return Answer.json(setting);
    }

    // ---- Data ----------------------------------------------------------------------------------

    private JSONObject find(String collection, String key, String value) throws JSONException {
        JSONArray all = data.getJSONArray(collection);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optString(key).equalsIgnoreCase(value)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONArray filter(String collection, String key, String value) throws JSONException {
        JSONArray all = data.getJSONArray(collection);
        JSONArray matching = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optString(key).equalsIgnoreCase(value)) {
                matching.put(all.getJSONObject(i));
            }
        }
        return matching;
    }

    private static Answer orNotFound(JSONObject value) {
        return value == null ? Answer.status(404) : Answer.json(value);
    }

    /** A new record with the fields every model reads. */
    private JSONObject record() throws JSONException {
        return new JSONObject().put("Id", "stub-" + (nextId++)).put("InsertDate", now()).put("IsDeleted", false);
    }

    /** Keeps an uploaded file for the given service and answers its id. */
    private String store(String service, JSONObject upload, String associatedId, int associationType) throws JSONException {
        JSONObject file = record().put("Service", service).put("AssociatedId", associatedId)
                .put("AssociationType", associationType).put("Type", upload.getString("ContentType"))
                .put("Name", upload.getString("Name")).put("ContentType", upload.getString("ContentType"))
                .put("Size", upload.getInt("Size")).put("Data", upload.getString("Data"));
        file.put("Location", service + "/File/" + file.getString("Id"));
        data.getJSONArray("Files").put(file);
        return file.getString("Id");
    }

    /** A stored file as the File model reads it, without its bytes. */
    private JSONObject fileJson(String id) throws JSONException {
        JSONObject file = find("Files", "Id", id);
        if (file == null) {
            return null;
        }
        JSONObject answer = new JSONObject(file.toString());
        answer.remove("Data");
        answer.remove("Service");
        return answer;
    }

    private Answer file(String service, String id) throws JSONException {
        JSONObject file = find("Files", "Id", id);
        if (file == null || !file.getString("Service").equals(service)) {
            return Answer.status(404);
        }
        return new Answer(200, file.getString("ContentType"), Base64.getDecoder().decode(file.getString("Data")));
    }

    private JSONObject transfer(JSONObject stored) throws JSONException {
        if (stored == null) {
            return null;
        }
        JSONObject answer = new JSONObject(stored.toString());
        answer.put("CurrentDistrict", find("Districts", "Id", stored.getString("CurrentDistrictId")));
        answer.put("TransferDistrict", find("Districts", "Id", stored.getString("RequestedDistrictId")));
        if (!stored.optString("AttachmentId").isEmpty()) {
            answer.put("Attachment", fileJson(stored.getString("AttachmentId")));
        }
        return answer;
    }

    private void addMessage(JSONObject ticket, String senderId, String recipientId, String text, int type,
                            List<JSONObject> files) throws JSONException {
        JSONObject message = record().put("SenderId", senderId).put("RecipientId", recipientId)
                .put("Message", text).put("Type", type).put("AttachmentIds", new JSONArray());
        for (JSONObject upload : files) {
            message.getJSONArray("AttachmentIds").put(store("Support", upload, message.getString("Id"), 3));
        }
        ticket.getJSONArray("Messages").put(message);
    }

    /** A stored ticket with its department, types, project, vehicle and conversation. */
    private JSONObject ticket(JSONObject stored) throws JSONException {
        if (stored == null) {
            return null;
        }
        JSONObject answer = new JSONObject(stored.toString());
        answer.remove("Messages");
        answer.put("Department", find("Departments", "Id", stored.getString("DepartmentId")));
        answer.put("Type", find("TicketTypes", "Id", stored.getString("TypeId")));
        answer.put("SubType", find("TicketTypes", "Id", stored.getString("SubTypeId")));
        answer.put("Project", find("Projects", "Id", stored.getString("ProjectId")));
        answer.put("Vehicle", find("Vehicles", "Id", stored.getString("VehicleId")));
        String conversationId = "conversation-" + stored.getString("Id");
        JSONArray messages = new JSONArray();
        JSONArray storedMessages = stored.getJSONArray("Messages");
        for (int i = 0; i < storedMessages.length(); i++) {
            JSONObject message = new JSONObject(storedMessages.getJSONObject(i).toString());
            JSONArray attachments = new JSONArray();
            JSONArray ids = message.getJSONArray("AttachmentIds");
            for (int j = 0; j < ids.length(); j++) {
                attachments.put(fileJson(ids.getString(j)));
            }
            message.remove("AttachmentIds");
            messages.put(message.put("ConversationId", conversationId).put("Attachments", attachments));
        }
        answer.put("Conversation", new JSONObject().put("Id", conversationId).put("AssociatedId", stored.getString("Id"))
                .put("AssociationType", 1).put("InsertDate", stored.getString("InsertDate")).put("IsDeleted", false)
                .put("Messages", messages));
        return answer;
    }

    // ---- Formats -------------------------------------------------------------------------------

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String now() {
        return dateFormat().format(new Date());
    }

    private static Date date(String text) throws ParseException {
        return dateFormat().parse(text);
    }

    /** "JAN" is 0 and "DEC" 11; any other text is -1. */
    private static int monthIndex(String month) {
        String[] names = new DateFormatSymbols(Locale.ENGLISH).getShortMonths();
        for (int i = 0; i < 12; i++) {
            if (names[i].equalsIgnoreCase(month)) {
                return i;
            }
        }
        return -1;
    }

    /** A one-page PDF that shows the given lines. */
    static byte[] pdf(String[] lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 780 Td 16 TL");
        for (String line : lines) {
            text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
        }
        text.append(" ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", out.size()));
            write(out, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
        }
        int xrefAt = out.size();
        write(out, xref + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + xrefAt + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
    }
}
