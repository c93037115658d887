// Stand-in for the app's account and configuration web service (managementservice.svc): accounts, sessions, feedback and configuration files on this machine; licences and purchases are always refused.
package com.evsaro.counting.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * GET requests carry the request model's fields as query parameters and get the reply object as
 * is; POST requests carry them as a JSON body and get the reply wrapped in {"<Name>Result": ...}.
 * Replies hold HasError, ErrorCode, Error and ServerDateTime (.NET ticks). ErrorCode 1 means an
 * unknown session; other failures use 2 (no licence; a refused purchase or upgrade) or 3 (refused).
 *
 * Data folder: accounts.json (accounts, saved on every change), feedback/ (received feedback),
 * configs/ (configuration files for everyone) and configs/<email>/ (files of one account).
 */
public final class BackendServer {

    public static final String PATH = "/managementservice.svc/";

    /** One account as kept in accounts.json. pwd is the MD5 hex the app sends. */
    static final class Account {
        String email, pwd, firstName, lastName, phone, companyName, address;
        List<String> devices = new ArrayList<>();
    }

    private final Gson gson = new Gson();
    private final File dataDir;
    private final Map<String, Account> accounts;
    private final Map<String, Account> sessions = new HashMap<>();
    private final HttpServer http;
    private int feedbackCount = 0;

    private BackendServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        File file = new File(dataDir, "accounts.json");
        Map<String, Account> stored = null;
        if (file.isFile()) {
            try (Reader r = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
                stored = gson.fromJson(r, new TypeToken<LinkedHashMap<String, Account>>() { }.getType());
            }
        }
        accounts = stored != null ? stored : new LinkedHashMap<String, Account>();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext(PATH, this::handle);
    }

    /** Starts a server on 127.0.0.1 (port 0: a free port) keeping its data in dataDir. */
    public static BackendServer start(int port, File dataDir) throws IOException {
        BackendServer server = new BackendServer(port, dataDir);
        server.http.start();
        return server;
    }

    /** The base address to give the app, ending in "/managementservice.svc/". */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + PATH;
    }

    public void stop() {
        http.stop(0);
    }

    /** Arguments: [port (0 = a free port)] [data folder]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dir = new File(args.length > 1 ? args[1] : "target/backend-data");
        System.out.println(start(port, dir).url());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(PATH.length());
        boolean post = "POST".equals(ex.getRequestMethod());
        Map<String, String> p = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    p.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                } else if (i < 0 && !pair.isEmpty()) {
                    p.put(URLDecoder.decode(pair, "UTF-8"), ""); // an empty value comes as a bare name
                }
            }
        }
        JsonObject body = new JsonObject();
        if (post) {
            JsonElement e = new JsonParser().parse(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8));
            if (e.isJsonObject()) {
                body = e.getAsJsonObject();
            }
            for (Map.Entry<String, JsonElement> m : body.entrySet()) {
                if (m.getValue().isJsonPrimitive()) {
                    p.put(m.getKey(), m.getValue().getAsString());
                }
            }
        }
        Map<String, Object> r = answer(name, p, body);
        byte[] out;
        int status = 200;
        if (r == null) {
            status = 404;
            out = ("No such method: " + name).getBytes(StandardCharsets.UTF_8);
        } else {
            out = gson.toJson(post ? Collections.singletonMap(name + "Result", r) : r).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Map<String, Object> answer(String name, Map<String, String> p, JsonObject body) throws IOException {
        Account a = sessions.get(p.get("sessionToken"));
        switch (name) {
            case "RegisterNewUserWithCompleteInfoAndCompanyAndAddress": {
                String user = p.get("user");
                if (empty(user) || empty(p.get("pwd"))) {
                    return reply(3, "A user name and a password are needed.");
                }
                if (accounts.containsKey(key(user))) {
                    return reply(3, "This user already exists.");
                }
                a = new Account();
                a.email = user.trim();
                a.pwd = p.get("pwd");
                accounts.put(key(user), a);
                profile(a, p);
                return login(a, p.get("deviceInfo"));
            }
            case "Login": {
                a = accounts.get(key(p.get("user")));
                if (a == null || !a.pwd.equalsIgnoreCase(String.valueOf(p.get("pwd")))) {
                    return reply(3, "Wrong user name or password.");
                }
                return login(a, p.get("deviceInfo"));
            }
            case "RecoverPassword":
                // Only answers whether the user exists: nothing is sent and the stored password
                // stays as it is.
                return accounts.containsKey(key(p.get("userName"))) ? value(true) : reply(3, "Unknown user.");
            case "Test": {
                Map<String, Object> r = reply(0, null);
                r.put("Value", new java.util.Date().toString());
                return r;
            }
            case "ChangeUserPassword":
                if (a == null) {
                    return reply(1, "Session expired.");
                }
                if (!a.pwd.equalsIgnoreCase(String.valueOf(p.get("oldPwd"))) || empty(p.get("newPwd"))) {
                    return reply(3, "Wrong password.");
                }
                a.pwd = p.get("newPwd");
                save();
                return value(true);
            case "UpdateUserProfileDetailsWithCompany": {
                if (a == null) {
                    return reply(1, "Session expired.");
                }
                String email = p.get("email");
                if (!empty(email) && !key(email).equals(key(a.email))) {
                    if (accounts.containsKey(key(email))) {
                        return reply(3, "This user already exists.");
                    }
                    accounts.remove(key(a.email));
                    a.email = email.trim();
                    accounts.put(key(email), a);
                }
                profile(a, p);
                return value(true);
            }
            case "UnlockDevice":
                if (a == null) {
                    return reply(1, "Session expired.");
                }
                addDevice(a, p.get("deviceInfo"));
                save();
                return value(true);
            case "GetCacheInfo": {
                // No licence is ever granted here: the app then keeps the standard limit.
                Map<String, Object> r = reply(2, "No active licence.");
                if (a != null) {
                    r.put("Email", a.email);
                    r.put("FirstName", a.firstName);
                    r.put("LastName", a.lastName);
                    r.put("CompanyName", a.companyName);
                    r.put("Phone", a.phone);
                    r.put("Address", a.address);
                }
                return r;
            }
            case "SubscriptionTypeHasBeenPurchasedV4":
            case "GetSubscriptionUpgradeOrDowngrade":
                return reply(2, "Purchases can't be checked by this server.");
            case "SubmitFeedback":
            case "SubmitFeedbackWithImageAndText":
            case "SubmitAnonymousFeedbackWithImageAndText": {
                File dir = new File(dataDir, "feedback");
                String base = System.currentTimeMillis() + "-" + (++feedbackCount);
                dir.mkdirs();
                String attachment = p.get("base64Attachement");
                if (!empty(attachment)) {
                    String fileName = new File(String.valueOf(p.get("fileName"))).getName();
                    Files.write(new File(dir, base + "-" + fileName).toPath(), Base64.getMimeDecoder().decode(attachment));
                }
                // the request last and whole: once it is there, the feedback is complete
                File part = new File(dir, base + ".part");
                Files.write(part.toPath(), body.toString().getBytes(StandardCharsets.UTF_8));
                Files.move(part.toPath(), new File(dir, base + "-" + name + ".json").toPath());
                return value(true);
            }
            case "CheckRegisteredUserConfigurationFilesInfoV2":
            case "CheckUnregisteredUserConfigurationFilesInfoV2": {
                boolean registered = name.startsWith("CheckRegistered");
                if (registered && a == null) {
                    return reply(1, "Session expired.");
                }
                Map<String, String> known = new HashMap<>();
                JsonElement clientFiles = body.get("clientFiles");
                if (clientFiles != null && clientFiles.isJsonObject() && clientFiles.getAsJsonObject().get("FilesInfoV2") != null
                        && clientFiles.getAsJsonObject().get("FilesInfoV2").isJsonArray()) {
                    for (JsonElement f : clientFiles.getAsJsonObject().getAsJsonArray("FilesInfoV2")) {
                        if (f.isJsonObject() && f.getAsJsonObject().has("FileName")) {
                            JsonElement t = f.getAsJsonObject().get("Timestamp");
                            known.put(f.getAsJsonObject().get("FileName").getAsString(), t == null || t.isJsonNull() ? "" : t.getAsString());
                        }
                    }
                }
                // Files the app lacks or holds with another timestamp.
                List<Map<String, Object>> list = new ArrayList<>();
                List<File> files = configFiles(null);
                if (registered) {
                    files.addAll(configFiles(a));
                }
                for (File f : files) {
                    Map<String, Object> info = fileInfo(f, registered ? a : null);
                    if (!info.get("Timestamp").equals(known.get(f.getName()))) {
                        list.add(info);
                    }
                }
                Map<String, Object> r = reply(0, null);
                r.put("FilesInfoV2", list);
                return r;
            }
            case "GetConfigurationFileV2": {
                JsonElement file = body.get("file");
                String fileName = file != null && file.isJsonObject() && file.getAsJsonObject().has("FileName")
                        ? file.getAsJsonObject().get("FileName").getAsString() : "";
                for (File f : a != null ? configFiles(a) : new ArrayList<File>()) {
                    if (f.getName().equals(fileName)) {
                        return fileReply(f, a);
                    }
                }
                for (File f : configFiles(null)) {
                    if (f.getName().equals(fileName)) {
                        return fileReply(f, null);
                    }
                }
                return reply(3, "No such file.");
            }
            default:
                return null;
        }
    }

    private Map<String, Object> login(Account a, String deviceInfo) throws IOException {
        addDevice(a, deviceInfo);
        save();
        String token = UUID.randomUUID().toString();
        sessions.put(token, a);
        Map<String, Object> r = reply(0, null);
        r.put("Value", token);
        r.put("NumberOfDevices", a.devices.size());
        return r;
    }

    /** Profile fields sent by sign-up and by the contact info screen; saves the accounts. */
    private void profile(Account a, Map<String, String> p) throws IOException {
        a.firstName = p.containsKey("firstName") ? p.get("firstName") : a.firstName;
        a.lastName = p.containsKey("lastName") ? p.get("lastName") : a.lastName;
        a.phone = p.containsKey("phone") ? p.get("phone") : a.phone;
        a.companyName = p.containsKey("companyName") ? p.get("companyName") : a.companyName;
        a.address = p.containsKey("address") ? p.get("address") : a.address;
        save();
    }

    private static void addDevice(Account a, String deviceInfo) {
        if (!empty(deviceInfo) && !a.devices.contains(deviceInfo)) {
            a.devices.add(deviceInfo);
        }
    }

    /** Files of configs/ (account null) or of configs/<email>/, names with an extension only. */
    private List<File> configFiles(Account a) {
        File dir = new File(dataDir, a == null ? "configs" : "configs/" + key(a.email).replaceAll("[/\\\\]", "_"));
        List<File> list = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().indexOf('.') > 0) {
                    list.add(f);
                }
            }
        }
        return list;
    }

    /**
     * FileInfo of a configuration file; its timestamp and version are the file's own "timestamp"
     * and "version" keys if any, else its modification time and 0 (the app's own "no version").
     */
    private Map<String, Object> fileInfo(File f, Account owner) {
        String name = f.getName();
        String timestamp = String.valueOf(f.lastModified());
        double version = 0;
        try {
            JsonElement json = new JsonParser().parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            if (json.isJsonObject()) {
                JsonObject keys = json.getAsJsonObject();
                if (keys.has("timestamp")) {
                    timestamp = keys.get("timestamp").getAsString();
                }
                if (keys.has("version")) {
                    version = keys.get("version").getAsDouble();
                }
            }
        } catch (RuntimeException | IOException e) {
            // not JSON: the modification time stands for the timestamp
        }
        String ext = name.substring(name.lastIndexOf('.') + 1);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("FileName", name);
        info.put("Timestamp", timestamp);
        info.put("Version", version);
        info.put("Description", name.substring(0, name.indexOf('.')));
        info.put("IdFileType", ext.equals("dv2") ? 2 : ext.equals("dv3") ? 3 : 1);
        info.put("IsSystem", owner == null);
        info.put("IsForAndroid", true);
        info.put("UserName", owner == null ? null : owner.email);
        return info;
    }

    private Map<String, Object> fileReply(File f, Account owner) throws IOException {
        Map<String, Object> r = reply(0, null);
        r.putAll(fileInfo(f, owner));
        r.put("Value", Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath())));
        return r;
    }

    private void save() throws IOException {
        dataDir.mkdirs();
        Files.write(new File(dataDir, "accounts.json").toPath(), gson.toJson(accounts).getBytes(StandardCharsets.UTF_8));
    }

    /** Reply header; errorCode 0 is success. */
    private static Map<String, Object> reply(int errorCode, String error) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("HasError", errorCode != 0);
        r.put("ErrorCode", errorCode);
        r.put("Error", error);
        r.put("ServerDateTime", System.currentTimeMillis() * 10000 + 621355968000000000L);
        return r;
    }

    private static Map<String, Object> value(boolean value) {
        Map<String, Object> r = reply(0, null);
        r.put("Value", value);
        return r;
    }

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
