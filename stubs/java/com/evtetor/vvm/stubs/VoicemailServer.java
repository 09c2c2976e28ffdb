/*
 * Stand-in for the operator's visual voicemail server (the REST API that PrirotorConnectorImpl
 * talks to), for running the app on this machine. It keeps accounts and voicemails in memory,
 * answers on loopback, and hands the status and sync SMS it would send to an SmsGateway.
 */
package com.evtetor.vvm.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class VoicemailServer {

    /** Where the server's SMS go: the operator's network. */
    public interface SmsGateway {
        void send(String msisdn, String text);
    }

    public static final String STATUS_SMS_START = "//VVM:STATUS:";
    public static final String SYNC_SMS_START = "//VVM:SYNC:";

    static final class Voicemail {
        final int uid;
        final String caller;
        final long date;
        final int duration;
        final byte[] audio;
        boolean seen;

        Voicemail(int uid, String caller, long date, int duration, byte[] audio) {
            this.uid = uid;
            this.caller = caller;
            this.date = date;
            this.duration = duration;
            this.audio = audio;
        }
    }

    static final class Account {
        final String msisdn;
        final String mailbox;
        String pin;
        boolean defaultPin;
        String token;
        final Map<Integer, Voicemail> voicemails = new LinkedHashMap<Integer, Voicemail>();
        final Map<String, byte[]> greetings = new LinkedHashMap<String, byte[]>();

        Account(String msisdn, String mailbox, String pin, boolean defaultPin) {
            this.msisdn = msisdn;
            this.mailbox = mailbox;
            this.pin = pin;
            this.defaultPin = defaultPin;
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final SmsGateway operator;
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private int nextUid = 1;

    public VoicemailServer(SmsGateway operator) {
        this.operator = operator;
    }

    public synchronized void addAccount(String msisdn, String mailbox, String pin, boolean defaultPin) {
        accounts.put(msisdn, new Account(msisdn, mailbox, pin, defaultPin));
    }

    /**
     * Reads accounts and voicemails from a data file: lines "account MSISDN MAILBOX PIN [default]"
     * and "voicemail MSISDN CALLER SECONDS_AGO DURATION"; '#' starts a comment. The audio of a
     * voicemail from the file is the given bytes.
     */
    public void load(File file, byte[] audio) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
                if ("account".equals(f[0])) {
                    addAccount(f[1], f[2], f[3], f.length > 4 && "default".equals(f[4]));
                } else if ("voicemail".equals(f[0])) {
                    store(f[1], f[2], System.currentTimeMillis() - Long.parseLong(f[3]) * 1000,
                            Integer.parseInt(f[4]), audio);
                }
            }
        } finally {
            reader.close();
        }
    }

    /** Stores a voicemail without telling the phone; one without audio has no attachment. */
    public synchronized int store(String msisdn, String caller, long date, int durationSeconds, byte[] audio) {
        int uid = nextUid++;
        accounts.get(msisdn).voicemails.put(uid, new Voicemail(uid, caller, date, durationSeconds, audio));
        return uid;
    }

    /** A caller leaves a voicemail: it is stored and the phone gets the new-message SMS. */
    public int deposit(String msisdn, String caller, long date, int durationSeconds, byte[] audio) {
        int uid = store(msisdn, caller, date, durationSeconds, audio);
        operator.send(msisdn, SYNC_SMS_START + "ev=NM;id=" + uid);
        return uid;
    }

    /** The mailbox changed in another way (for example over the phone): a mailbox-update SMS. */
    public void mailboxUpdated(String msisdn) {
        operator.send(msisdn, SYNC_SMS_START + "ev=MBU");
    }

    public synchronized boolean hasVoicemail(String msisdn, int uid) {
        return accounts.get(msisdn).voicemails.containsKey(uid);
    }

    public synchronized boolean isSeen(String msisdn, int uid) {
        return accounts.get(msisdn).voicemails.get(uid).seen;
    }

    public synchronized void setSeen(String msisdn, int uid, boolean seen) {
        accounts.get(msisdn).voicemails.get(uid).seen = seen;
    }

    public synchronized void remove(String msisdn, int uid) {
        accounts.get(msisdn).voicemails.remove(uid);
    }

    public synchronized String pin(String msisdn) {
        return accounts.get(msisdn).pin;
    }

    public synchronized byte[] greeting(String msisdn, String type) {
        return accounts.get(msisdn).greetings.get(type);
    }

    /** Ends the token, as the server does when a session runs out. */
    public synchronized void expireToken(String msisdn) {
        accounts.get(msisdn).token = null;
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            synchronized (this) {
                answer = answer(exchange, body);
            }
            byte[] out = answer.body;
            exchange.getResponseHeaders().add("Content-Type", answer.contentType);
            exchange.sendResponseHeaders(answer.code, out.length == 0 ? -1 : out.length);
            if (out.length > 0) {
                OutputStream os = exchange.getResponseBody();
                os.write(out);
                os.close();
            }
        } finally {
            exchange.close();
        }
        if (answer.sms != null) {
            operator.send(answer.sms[0], answer.sms[1]);
        }
    }

    private static final class Answer {
        final int code;
        final byte[] body;
        final String contentType;
        /** MSISDN and text of an SMS that goes out once the answer is sent. */
        String[] sms;

        Answer(int code, byte[] body, String contentType) {
            this.code = code;
            this.body = body;
            this.contentType = contentType;
        }

        static Answer json(String json) {
            return new Answer(200, json.getBytes(StandardCharsets.UTF_8), "application/json");
        }

        static Answer error(int code, String text) {
            return new Answer(code, text.getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private Answer answer(HttpExchange exchange, byte[] body) {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String[] credentials = credentials(exchange.getRequestHeaders().getFirst("Authorization"));
        if (credentials == null) {
            return Answer.error(401, "missing credentials");
        }
        Account account = accounts.get(credentials[0]);

        if ("GET".equals(method) && "/status/".equals(path)) {
            if (account == null) {
                return Answer.json("{\"status\": 200}");
            }
            if (!account.mailbox.equals(credentials[1]) || !account.pin.equals(credentials[2])) {
                return Answer.json("{\"status\": 100}");
            }
            if (account.defaultPin) {
                return Answer.json("{\"status\": 110}");
            }
            account.token = newToken();
            Answer ok = Answer.json("{\"status\": 0}");
            ok.sms = new String[] { account.msisdn, STATUS_SMS_START + "st=R;tok=" + account.token };
            return ok;
        }

        String token = exchange.getRequestHeaders().getFirst("X-Prirotor-VVM-token");
        if (account == null || account.token == null || !account.token.equals(token)) {
            return Answer.error(401, "token not valid");
        }
        if ("PUT".equals(method) && "/pin-code/".equals(path)) {
            if (!account.pin.equals(query.get("old_pin"))) {
                return Answer.error(403, "old password mismatch");
            }
            account.pin = query.get("new_pin");
            account.defaultPin = false;
            return new Answer(204, new byte[0], "text/plain");
        }
        String[] p = path.substring(1).split("/");
        if ("GET".equals(method) && "/validate/".equals(path)) {
            return new Answer(200, new byte[0], "text/plain");
        }
        if ("messages".equals(p[0]) && p.length >= 2) {
            Voicemail vm = p.length >= 3 ? account.voicemails.get(parseUid(p[2])) : null;
            if (p.length >= 3 && vm == null) {
                return Answer.error(404, "no such message");
            }
            if ("GET".equals(method) && p.length == 2) {
                return Answer.json(list(account));
            }
            if ("GET".equals(method) && p.length == 3) {
                return Answer.json(message(account, vm));
            }
            if ("GET".equals(method) && p.length == 4 && "1".equals(p[3])) {
                return new Answer(200, vm.audio, "audio/amr");
            }
            if ("PUT".equals(method) && p.length == 3 && query.containsKey("seen")) {
                vm.seen = Boolean.parseBoolean(query.get("seen"));
                return new Answer(204, new byte[0], "text/plain");
            }
            if ("DELETE".equals(method) && p.length == 3) {
                account.voicemails.remove(vm.uid);
                return new Answer(204, new byte[0], "text/plain");
            }
        }
        if ("POST".equals(method) && "greetings".equals(p[0]) && p.length == 2) {
            byte[] greeting = firstPart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            if (greeting == null) {
                return Answer.error(400, "no greeting in the request");
            }
            account.greetings.put(p[1], greeting);
            return Answer.json("{\"uid\": \"" + p[1] + "\", \"greetingType\": \"" + p[1]
                    + "\", \"greetingOn\": true, \"attachment\": {\"uid\": \"1\", \"contentType\": \"audio/amr\", "
                    + "\"contentLength\": " + greeting.length + "}}");
        }
        return Answer.error(404, "unknown resource " + method + " " + path);
    }

    private static int parseUid(String uid) {
        try {
            return Integer.parseInt(uid);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private String newToken() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String list(Account account) {
        StringBuilder sb = new StringBuilder("{\"folders\": [{\"folderName\": \"inbox\"}], \"messages\": [");
        String sep = "";
        for (Voicemail vm : account.voicemails.values()) {
            sb.append(sep).append("{\"uid\": \"").append(vm.uid).append("\", \"seen\": ").append(vm.seen)
                    .append(", \"deleted\": false, \"recent\": ").append(!vm.seen).append('}');
            sep = ", ";
        }
        return sb.append("]}").toString();
    }

    private static String message(Account account, Voicemail vm) {
        SimpleDateFormat rfc1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        rfc1123.setTimeZone(TimeZone.getTimeZone("GMT"));
        return "{\"messageHeader\": {\"contentDuration\": " + vm.duration
                + ", \"contentType\": \"multipart/voice-message\", \"date\": \"" + rfc1123.format(new Date(vm.date))
                + "\", \"from\": \"<" + vm.caller + "@vvm>\", \"mimeVersion\": \"1.0\", \"importance\": \"normal\""
                + ", \"messageSensitivity\": \"personal\", \"subject\": \"voice message\", \"to\": \"" + account.msisdn
                + "\"}, \"messageBody\": \"\""
                + (vm.audio == null ? "" : ", \"attachments\": [{\"uid\": \"1\", \"contentType\": \"audio/amr\", "
                + "\"contentLength\": " + vm.audio.length + "}]") + "}";
    }

    /** MSISDN, mailbox and PIN from "Basic base64(msisdn|mailbox:pin)", or null. */
    private static String[] credentials(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String plain = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                StandardCharsets.ISO_8859_1);
        int bar = plain.indexOf('|');
        int colon = plain.lastIndexOf(':');
        if (bar < 0 || colon < bar) {
            return null;
        }
        return new String[] { plain.substring(0, bar), plain.substring(bar + 1, colon), plain.substring(colon + 1) };
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return map;
    }

    /** The content of the first part of a multipart body, or null. */
    private static byte[] firstPart(String contentType, byte[] body) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("--" + boundary + "\r\n");
        if (start < 0) {
            return null;
        }
        int content = text.indexOf("\r\n\r\n", start);
        int end = text.indexOf("\r\n--" + boundary, content);
        if (content < 0 || end < 0) {
            return null;
        }
        return text.substring(content + 4, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
