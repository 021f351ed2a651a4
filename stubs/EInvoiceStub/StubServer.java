/*
 * Stand-in for the e-invoice (IRP), e-way bill and ASP gateway servers, which can't be reached
 * from here. It is not the real service: it does the work on what it receives (RSA and AES keys,
 * tokens, signed JWTs, stored invoices and e-way bills) for the library's own calls. Its accounts
 * and taxpayer master come from stubs/stub-data.json.
 */
package EInvoiceStub;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves the e-invoice, e-way bill and ASP verification calls from memory on the loopback address,
 * with one synchronized handler, so requests run one at a time and errors still go out as HTTP
 * 200. At start it makes a fresh RSA pair, writes the public half to the two PEM files the client
 * encrypts its login with, and signs IRN replies with the private half. A login call decrypts the
 * app key and password with that pair. It then returns a token and a random session key wrapped in
 * the app key. Later calls must carry the GSTIN, the user name and a live token. Their POST bodies
 * are AES-decrypted with the session key, and each success reply is AES-encrypted with it.
 */
public class StubServer {
    private static final String[] PUBLIC_KEY_FILES = {"E_InvoiceProductionPublicKey.pem", "E_InvoiceSandboxPublicKey.pem"};
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String ISSUER = "EInvoiceStub IRP";

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final LocalDateTime startedAt = LocalDateTime.now();
    private final JsonObject accounts;
    private final KeyPair keyPair;
    private final Algorithm signer;
    private final HttpServer server;
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Invoice> invoices = new LinkedHashMap<>();
    private final Map<String, JsonObject> ewbByIrn = new HashMap<>();
    private final Map<Long, JsonObject> ewbByNo = new HashMap<>();
    private long nextAckNo = 112610000000001L;
    private long nextEwbNo = 331000000001L;

    private static class Token {
        String AuthToken;
        byte[] Sek;
        LocalDateTime Expiry;
    }

    private static class Invoice {
        JsonObject Reply;
        String DocKey;
    }

    /** An IRP error reply: Status 0 with ErrorDetails and, where given, InfoDtls. */
    private static class IrpError extends RuntimeException {
        final String Code;
        final JsonArray InfoDtls;

        IrpError(String code, String message, JsonArray infoDtls) {
            super(message);
            Code = code;
            InfoDtls = infoDtls;
        }

        IrpError(String code, String message) {
            this(code, message, null);
        }
    }

    private StubServer(int port) throws Exception {
        try (InputStream in = StubServer.class.getResourceAsStream("/stub-data.json")) {
            accounts = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        signer = Algorithm.RSA256((RSAPublicKey) keyPair.getPublic(), (RSAPrivateKey) keyPair.getPrivate());
        String pem = "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(keyPair.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
        // Unlike the real IRP, whose public key is fixed, this key is new on each start and
        // overwrites both files, so anything encrypted or signed in one run fails in the next.
        for (String file : PUBLIC_KEY_FILES) {
            try (Writer writer = new FileWriter(file)) {
                writer.write(pem);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on the loopback address; port 0 picks a free one. */
    public static StubServer start(int port) throws Exception {
        return new StubServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The settings and the first taxpayer's login details that point the library at this server,
     * under the field names of E_InvoiceAPISetting and E_InvoiceAPILoginDetails.
     */
    public Map<String, String> settings() {
        String url = "http://localhost:" + server.getAddress().getPort();
        JsonObject taxpayer = accounts.getAsJsonArray("Taxpayers").get(0).getAsJsonObject();
        Map<String, String> settings = new LinkedHashMap<>();
        settings.put("AuthUrl", url + "/eivital/v1.04");
        settings.put("BaseUrl", url + "/eicore/v1.03");
        settings.put("EwbUrl", url + "/eiewb/v1.03");
        settings.put("CancelEwbUrl", url + "/ewaybillapi/v1.03");
        settings.put("VerifySignedInvoiceUrl", url + "/aspapi/v1.0/VerifySignedInvoice");
        settings.put("AspUserId", accounts.get("AspUserId").getAsString());
        settings.put("AspPassword", accounts.get("AspPassword").getAsString());
        settings.put("GSTIN", taxpayer.get("Gstin").getAsString());
        settings.put("UserName", taxpayer.get("UserName").getAsString());
        settings.put("Password", taxpayer.get("Password").getAsString());
        return settings;
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
        System.out.println("E-invoice stand-in server running; settings to use:");
        for (Map.Entry<String, String> setting : stub.settings().entrySet()) {
            System.out.println("  " + setting.getKey() + " = " + setting.getValue());
        }
    }

    private synchronized void handle(HttpExchange exchange) {
        String reply;
        try {
            reply = route(exchange);
        } catch (IrpError e) {
            reply = irpError(e);
        } catch (Exception e) {
            reply = irpError(new IrpError("5002", "Invalid request: " + e));
        }
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            out.write(bytes);
        } catch (Exception e) {
            exchange.close();
        }
    }

    private String route(HttpExchange exchange) throws Exception {
        Headers headers = exchange.getRequestHeaders();
        String path = exchange.getRequestURI().getPath();
        String body = readBody(exchange.getRequestBody());
        if (!accounts.get("AspUserId").getAsString().equals(headers.getFirst("aspid"))
                || !accounts.get("AspPassword").getAsString().equals(headers.getFirst("password"))) {
            JsonObject error = new JsonObject();
            error.addProperty("error_cd", "GSP102");
            error.addProperty("message", "Invalid ASP user id or password");
            JsonObject reply = new JsonObject();
            reply.addProperty("status_cd", "0");
            reply.add("error", error);
            return reply.toString();
        }
        if (path.equals("/eivital/v1.04/auth")) {
            return success(auth(headers.getFirst("gstin"), gson.fromJson(body, JsonObject.class).getAsJsonObject("data")));
        }
        if (path.equals("/aspapi/v1.0/VerifySignedInvoice")) {
            return verify(gson.fromJson(body, JsonObject.class)).toString();
        }

        String gstin = headers.getFirst("gstin");
        JsonObject taxpayer = taxpayer(gstin);
        Token token = tokens.get(gstin);
        if (taxpayer == null || token == null || !taxpayer.get("UserName").getAsString().equals(headers.getFirst("user_name"))
                || !token.AuthToken.equals(headers.getFirst("authtoken")) || token.Expiry.isBefore(LocalDateTime.now())) {
            throw new IrpError("1005", "Invalid Token");
        }
        JsonObject envelope = "POST".equals(exchange.getRequestMethod()) ? gson.fromJson(body, JsonObject.class) : null;
        JsonObject request = envelope == null ? null
                : gson.fromJson(new String(aes(Cipher.DECRYPT_MODE, token.Sek, Base64.getDecoder().decode(envelope.get("Data").getAsString())), StandardCharsets.UTF_8), JsonObject.class);

        JsonObject result;
        if (path.equals("/eicore/v1.03/Invoice") && request != null) {
            result = generateIrn(request);
        } else if (path.equals("/eicore/v1.03/Invoice/Cancel") && request != null) {
            result = cancelIrn(request);
        } else if (path.startsWith("/eicore/v1.03/Invoice/irn/")) {
            result = find("Irn", path.substring("/eicore/v1.03/Invoice/irn/".length()));
        } else if (path.equals("/eicore/v1.03/Invoice/irnbydocdetails")) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            result = find("DocKey", query.get("DocType") + "|" + query.get("DocNum") + "|" + query.get("DocDate"));
        } else if (path.startsWith("/eicore/v1.03/Invoice/")) {
            result = find("AckNo", path.substring("/eicore/v1.03/Invoice/".length()));
        } else if (path.startsWith("/eivital/v1.04/Master/gstin/") || path.startsWith("/eivital/v1.04/Master/syncgstin/")) {
            result = master(path.substring(path.lastIndexOf('/') + 1));
        } else if (path.equals("/eiewb/v1.03/ewaybill") && request != null) {
            result = generateEwb(gstin, request);
        } else if (path.startsWith("/eiewb/v1.03/EwayBill/IRN/")) {
            result = ewbByIrn.get(path.substring("/eiewb/v1.03/EwayBill/IRN/".length()));
            if (result == null) {
                throw new IrpError("4002", "No e-way bill for this IRN");
            }
        } else if (path.equals("/ewaybillapi/v1.03/ewayapi") && request != null && "CANEWB".equals(envelope.get("Action").getAsString())) {
            result = cancelEwb(request);
        } else {
            throw new IrpError("5001", "No such API: " + exchange.getRequestMethod() + " " + path);
        }
        return success(new JsonPrimitive(Base64.getEncoder().encodeToString(
                aes(Cipher.ENCRYPT_MODE, token.Sek, result.toString().getBytes(StandardCharsets.UTF_8)))));
    }

    private JsonObject auth(String gstin, JsonObject request) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        String appKeyText = new String(rsa.doFinal(Base64.getDecoder().decode(request.get("AppKey").getAsString())), StandardCharsets.UTF_8);
        String password = new String(rsa.doFinal(Base64.getDecoder().decode(request.get("Password").getAsString())), StandardCharsets.UTF_8);
        JsonObject taxpayer = taxpayer(gstin);
        if (taxpayer == null || !taxpayer.get("UserName").getAsString().equals(request.get("UserName").getAsString())
                || !taxpayer.get("Password").getAsString().equals(password)) {
            throw new IrpError("AUTH4033", "Invalid user name or password for this GSTIN");
        }
        Token token = tokens.get(gstin);
        boolean force = request.has("ForceRefreshAccessToken") && request.get("ForceRefreshAccessToken").getAsBoolean();
        if (force || token == null || token.Expiry.isBefore(LocalDateTime.now().plusMinutes(10))) {
            token = new Token();
            token.AuthToken = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(24));
            token.Sek = randomBytes(32);
            token.Expiry = LocalDateTime.now().plusHours(6);
            tokens.put(gstin, token);
        }
        JsonObject data = new JsonObject();
        data.addProperty("ClientId", accounts.get("AspUserId").getAsString());
        data.addProperty("UserName", taxpayer.get("UserName").getAsString());
        data.addProperty("AuthToken", token.AuthToken);
        data.addProperty("Sek", Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, Base64.getDecoder().decode(appKeyText), token.Sek)));
        data.addProperty("TokenExpiry", token.Expiry.format(DATE_TIME));
        return data;
    }

    /**
     * Unlike the real IRP, which rejects invoices that fail its schema and business checks, this
     * accepts any payload that has the fields it reads.
     */
    private JsonObject generateIrn(JsonObject invoice) throws Exception {
        JsonObject doc = invoice.getAsJsonObject("DocDtls");
        String sellerGstin = invoice.getAsJsonObject("SellerDtls").get("Gstin").getAsString();
        LocalDate docDate = LocalDate.parse(doc.get("Dt").getAsString(), DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        int fyStart = docDate.getMonthValue() >= 4 ? docDate.getYear() : docDate.getYear() - 1;
        String financialYear = fyStart + "-" + String.format("%02d", (fyStart + 1) % 100);
        String irn = sha256Hex(sellerGstin + financialYear + doc.get("Typ").getAsString() + doc.get("No").getAsString());

        Invoice existing = invoices.get(irn);
        if (existing != null) {
            JsonObject desc = new JsonObject();
            for (String field : new String[]{"AckNo", "AckDt", "Irn"}) {
                desc.add(field, existing.Reply.get(field));
            }
            JsonObject info = new JsonObject();
            info.addProperty("InfCd", "DUPIRN");
            info.add("Desc", desc);
            JsonArray infoDtls = new JsonArray();
            infoDtls.add(info);
            throw new IrpError("2150", "Duplicate IRN", infoDtls);
        }

        long ackNo = nextAckNo++;
        String ackDt = LocalDateTime.now().format(DATE_TIME);
        invoice.addProperty("AckNo", ackNo);
        invoice.addProperty("AckDt", ackDt);
        invoice.addProperty("Irn", irn);
        JsonArray items = invoice.getAsJsonArray("ItemList");
        JsonObject qrData = new JsonObject();
        qrData.addProperty("SellerGstin", sellerGstin);
        qrData.add("BuyerGstin", invoice.getAsJsonObject("BuyerDtls").get("Gstin"));
        qrData.add("DocNo", doc.get("No"));
        qrData.add("DocTyp", doc.get("Typ"));
        qrData.add("DocDt", doc.get("Dt"));
        qrData.add("TotInvVal", invoice.getAsJsonObject("ValDtls").get("TotInvVal"));
        qrData.addProperty("ItemCnt", items.size());
        qrData.add("MainHsnCode", items.get(0).getAsJsonObject().get("HsnCd"));
        qrData.addProperty("Irn", irn);

        JsonObject reply = new JsonObject();
        reply.addProperty("AckNo", ackNo);
        reply.addProperty("AckDt", ackDt);
        reply.addProperty("Irn", irn);
        reply.addProperty("SignedInvoice", JWT.create().withIssuer(ISSUER).withClaim("data", invoice.toString()).sign(signer));
        reply.addProperty("SignedQRCode", JWT.create().withIssuer(ISSUER).withClaim("data", qrData.toString()).sign(signer));
        reply.addProperty("Status", "ACT");
        Invoice stored = new Invoice();
        stored.Reply = reply;
        stored.DocKey = doc.get("Typ").getAsString() + "|" + doc.get("No").getAsString() + "|" + doc.get("Dt").getAsString();
        invoices.put(irn, stored);
        return reply;
    }

    private JsonObject cancelIrn(JsonObject request) {
        Invoice invoice = invoices.get(request.get("Irn").getAsString());
        if (invoice == null) {
            throw new IrpError("2140", "Invalid IRN");
        }
        // The real IRP only lets an IRN be cancelled within 24 hours of its acknowledgement; this
        // stub has no time limit.
        if (!"ACT".equals(invoice.Reply.get("Status").getAsString())) {
            throw new IrpError("9999", "Invoice is not active");
        }
        invoice.Reply.addProperty("Status", "CNL");
        JsonObject reply = new JsonObject();
        reply.add("Irn", invoice.Reply.get("Irn"));
        reply.addProperty("CancelDate", LocalDateTime.now().format(DATE_TIME));
        return reply;
    }

    /** The stored IRN reply whose Irn, AckNo or document key (type|number|date) is value. */
    private JsonObject find(String key, String value) {
        for (Invoice invoice : invoices.values()) {
            String found = key.equals("DocKey") ? invoice.DocKey : invoice.Reply.get(key).getAsString();
            if (found.equals(value)) {
                return invoice.Reply;
            }
        }
        throw new IrpError("2283", "No e-invoice found for " + key + " " + value);
    }

    private JsonObject master(String gstin) {
        JsonObject taxpayer = taxpayer(gstin);
        if (taxpayer == null) {
            throw new IrpError("3028", "GSTIN is not present in the taxpayer master");
        }
        JsonObject master = taxpayer.deepCopy();
        master.remove("UserName");
        master.remove("Password");
        return master;
    }

    private JsonObject generateEwb(String gstin, JsonObject request) {
        Invoice invoice = invoices.get(request.get("Irn").getAsString());
        if (invoice == null || !"ACT".equals(invoice.Reply.get("Status").getAsString())) {
            throw new IrpError("4002", "The IRN is not found or not active");
        }
        int distance = request.get("Distance").getAsInt();
        LocalDateTime ewbDate = LocalDateTime.now();
        long ewbNo = nextEwbNo++;
        JsonObject ewb = new JsonObject();
        ewb.addProperty("EwbNo", ewbNo);
        ewb.addProperty("Status", "ACT");
        ewb.addProperty("GenGstin", gstin);
        ewb.addProperty("EwbDt", ewbDate.format(DATE_TIME));
        ewb.addProperty("EwbValidTill", ewbDate.plusDays(Math.max(1, (distance + 199) / 200)).format(DATE_TIME));
        ewbByIrn.put(invoice.Reply.get("Irn").getAsString(), ewb);
        ewbByNo.put(ewbNo, ewb);
        JsonObject reply = ewb.deepCopy();
        reply.remove("Status");
        reply.remove("GenGstin");
        return reply;
    }

    private JsonObject cancelEwb(JsonObject request) {
        JsonObject ewb = ewbByNo.get(request.get("ewbNo").getAsLong());
        // The real e-way bill system only allows cancellation within 24 hours of generation; this
        // stub has no time limit.
        if (ewb == null || !"ACT".equals(ewb.get("Status").getAsString())) {
            throw new IrpError("312", "The e-way bill is not found or already cancelled");
        }
        ewb.addProperty("Status", "CNL");
        JsonObject reply = new JsonObject();
        reply.addProperty("ewayBillNo", ewb.get("EwbNo").getAsString());
        reply.addProperty("cancelDate", LocalDateTime.now().format(DATE_TIME));
        return reply;
    }

    private JsonObject verify(JsonObject irnReply) {
        JsonObject reply = new JsonObject();
        boolean verified;
        try {
            reply.addProperty("JwtIssuerIRP", JWT.decode(irnReply.get("SignedInvoice").getAsString()).getIssuer());
            JWT.require(signer).build().verify(irnReply.get("SignedInvoice").getAsString());
            verified = true;
        } catch (Exception e) {
            verified = false;
        }
        reply.addProperty("IsVerified", verified);
        reply.addProperty("VerifiedWithCertificateEffectiveFrom", startedAt.format(DATE_TIME));
        reply.addProperty("CertificateName", ISSUER + " signing key");
        reply.addProperty("CertStartDate", startedAt.format(DATE_TIME));
        reply.addProperty("CertExpiryDate", startedAt.plusYears(1).format(DATE_TIME));
        return reply;
    }

    private JsonObject taxpayer(String gstin) {
        for (JsonElement taxpayer : accounts.getAsJsonArray("Taxpayers")) {
            if (taxpayer.getAsJsonObject().get("Gstin").getAsString().equals(gstin)) {
                return taxpayer.getAsJsonObject();
            }
        }
        return null;
    }

    private String success(JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("Status", 1);
        reply.add("Data", data);
        return reply.toString();
    }

    private String irpError(IrpError error) {
        JsonObject detail = new JsonObject();
        detail.addProperty("ErrorCode", error.Code);
        detail.addProperty("ErrorMessage", error.getMessage());
        JsonArray details = new JsonArray();
        details.add(detail);
        JsonObject reply = new JsonObject();
        reply.addProperty("Status", 0);
        reply.add("ErrorDetails", details);
        if (error.InfoDtls != null) {
            reply.add("InfoDtls", error.InfoDtls);
        }
        return reply.toString();
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    private static String sha256Hex(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String readBody(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String rawQuery) throws Exception {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }
}
