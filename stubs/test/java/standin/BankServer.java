/*
 * Stand-in (stubs/, test side) for the bank's server and its sign-in service: a small real HTTP server on
 * this machine, at the address of the server setting (system property zyecb.server). It keeps its own
 * state: customers with passwords and access tokens, bound cards with PINs and account balances, the
 * server randoms it gave out and the loads it marked. It checks the PIN that the SIP cryptor
 * replacement encrypted (CardPwd, CardPwd_RC, RS), debits the account for a deposit and hands back the
 * issuer script that the card terminal stand-in applies; confirm, correct (undo), account query and
 * bound cards answer in the JSON shapes the tasks parse, refusals included.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BankServer {
    public static final String OK = "0000000";
    public static final String WRONG_PIN = "51C0101";
    public static final String NO_MONEY = "51C0102";
    public static final String UNKNOWN_CARD = "51C0103";
    public static final String BAD_TOKEN = "invalid_token";
    public static final String NO_SUCH_LOAD = "51C0301";

    /** Private half of the key (index 0) that the SIP cryptor replacement encrypts the client random with. */
    private static final String SIP_PRIVATE_KEY = "MIICdwIBADANBgkqhkiG9w0BAQEFAASCAmEwggJdAgEAAoGBAM1QQiieZHmpXL0XpoejjNWKkFZHLNzCCYJ9S9L3xT9gS9CJ"
            + "Sdq7Z2NpMgmroMCCiN/oTn+jihbh9cQFT/1Emnuromw9b0QtD9Wqm21k1D/mnJFhiJI0PePZ4R4DGzLoiwuhzkBH5D1lciGJ"
            + "uPfPyf6Ji9D6pAAkhYKLGH8h2jlLAgMBAAECgYEAve54NYFJq668ZwVA/guTllwn6FjRrKsoBvoIMfMaGuXnXNQUaW+iVjmT"
            + "m5SVEmHvY0tRiwxsC30fUSYk+EQFr6g1AaJgqz7s2+Nd58vFHsMeEUL9bzLcPgzTFL+G2JitUtstAx6C3BFxnHcIm/B+DwcA"
            + "q1m9aoCU6gIzQ5sU8lkCQQDqASacEeznwcWgfZXxsdAfkjgTVHvvs2/4eat3LPMRbG1AbYEOWbY1E0YUW0ahVuZ+NLezFQPw"
            + "Phi5V/RlhbFtAkEA4Jy3b0Rg+uUWO6gCypEaW9SxANF3/0j6csgKNZKtx8iewiAWARTk4sdKHr6VKQT3xWqOAova8XoCc3hW"
            + "WW+alwJBANODcsjDkyXxCpeErNIo7Xx8CF/Aj74crWslXw17/cGUBjSkRnEYOhBDeabQ0kjnabROJnWi20p+do6hp/FUJQkC"
            + "QBUki1vM6vgTAmHBMeoReJK2VacHEK2WGAUf8V4TnYoVx2Psk0WsytLSAZcdR3sh/ZS2sAFrWsOqQXrPFAm9KKcCQGnpKSD/"
            + "fhhiXerpZ8euNSBt0sE7JA/gE1VVKl0VwI66zvzOiH5G+/xdgxlMjaHh/tGncEfuUw8CkvgpkLFBhuo=";

    static class Customer {
        String password, clientId, token, surName, name;
    }

    public static class Card {
        public String userId, pin, cardSeq = "01", bindType = "01";
        public long account;
    }

    static class Load {
        String cardNo;
        long amount;
        String state = "marked";
    }

    private final HttpServer server;
    private final Map<String, Customer> customers = new HashMap<String, Customer>();
    private final Map<String, Card> cards = new LinkedHashMap<String, Card>();
    private final Map<String, Load> loads = new HashMap<String, Load>();
    private final Set<String> randoms = new HashSet<String>();
    private final Map<String, String[]> refusals = new HashMap<String, String[]>();
    private final Map<String, String[]> lostAnswers = new HashMap<String, String[]>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();

    public BankServer() throws IOException {
        URI uri = URI.create(System.getProperty("zyecb.server", "http://127.0.0.1:18090"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addCustomer(String userId, String password, String token, String surName, String name) {
        Customer c = new Customer();
        c.password = password;
        c.clientId = "client-" + userId;
        c.token = token;
        c.surName = surName;
        c.name = name;
        customers.put(userId, c);
    }

    public synchronized Card bindCard(String userId, String cardNo, String pin, long account) {
        Card card = new Card();
        card.userId = userId;
        card.pin = pin;
        card.account = account;
        cards.put(cardNo, card);
        return card;
    }

    public synchronized long account(String cardNo) {
        return cards.get(cardNo).account;
    }

    /** The next request on this path is refused with this code and message (a failure of the bank's side). */
    public synchronized void refuseNext(String path, String code, String message) {
        refusals.put(path, new String[]{code, message});
    }

    /** The next request on this path is carried out, but the bank loses its answer and answers this code instead. */
    public synchronized void failAfterNext(String path, String code, String message) {
        lostAnswers.put(path, new String[]{code, message});
    }

    /** A file served as it is at this path (an update, the latest version's note). */
    public synchronized void putFile(String path, byte[] content) {
        files.put(path, content);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = readAll(ex.getRequestBody());
        try {
            if (files.containsKey(path)) {
                send(ex, 200, "application/octet-stream", files.get(path));
            } else if (path.equals("/oauth/authorize")) {
                signIn(ex, "POST".equals(ex.getRequestMethod()) ? new String(body, StandardCharsets.UTF_8)
                        : ex.getRequestURI().getRawQuery());
            } else if (path.startsWith("/ecash/")) {
                JSONObject answer;
                String[] refusal = refusals.remove(path);
                String userId = ex.getRequestHeaders().getFirst("userId");
                Customer customer = customers.get(userId);
                if (refusal != null) {
                    answer = result(refusal[0], refusal[1]);
                } else if (!path.equals("/ecash/serverRandom") && (customer == null
                        || !("Bearer " + customer.token).equals(ex.getRequestHeaders().getFirst("Authorization")))) {
                    answer = result(BAD_TOKEN, "登录已失效，请重新登录");
                } else {
                    answer = ecash(path, userId, new JSONObject(new String(body, StandardCharsets.UTF_8)));
                }
                String[] lost = lostAnswers.remove(path);
                if (lost != null) {
                    answer = result(lost[0], lost[1]);
                }
                send(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject ecash(String path, String userId, JSONObject req) throws Exception {
        switch (path) {
            case "/ecash/serverRandom": {
                byte[] random = new byte[16];
                new SecureRandom().nextBytes(random);
                String serverRandom = hex(random);
                randoms.add(serverRandom);
                return result(OK, "成功").put("serverRandom", serverRandom);
            }
            case "/ecash/bindCards": {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, Card> e : cards.entrySet()) {
                    if (e.getValue().userId.equals(userId)) {
                        String no = e.getKey();
                        list.put(new JSONObject().put("cardNo", no).put("cardSeq", e.getValue().cardSeq)
                                .put("bindType", e.getValue().bindType)
                                .put("screenCardNo", no.substring(0, 4) + "********" + no.substring(no.length() - 4)));
                    }
                }
                return result("card.0000", "成功").put("custCardList", list);
            }
            case "/ecash/accountBalance":
            case "/ecash/deposit": {
                String cardNo = req.getString("cardNum");
                Card card = cards.get(cardNo);
                if (card == null || !card.userId.equals(userId)) {
                    return result(UNKNOWN_CARD, "卡片未绑定");
                }
                if (!card.pin.equals(pin(req.getJSONObject("passwordDTO").getJSONObject("data")))) {
                    return result(WRONG_PIN, "密码错误");
                }
                if (path.equals("/ecash/accountBalance")) {
                    Customer c = customers.get(userId);
                    return result(OK, "成功").put("epurseDTO", new JSONObject().put("cdBal", Long.toString(card.account))
                            .put("surName", c.surName).put("name", c.name).put("cardNum", cardNo));
                }
                long amount = Long.parseLong(req.getString("tranAmt"));
                if (amount <= 0 || amount > card.account) {
                    return result(NO_MONEY, "账户余额不足");
                }
                String seq = req.getString("frontTrsSeq");
                card.account -= amount;
                Load load = new Load();
                load.cardNo = cardNo;
                load.amount = amount;
                loads.put(seq, load);
                String digits = cardNo.length() % 2 == 0 ? cardNo : cardNo + "F";
                String script = tlv("5A", digits) + tlv("9F02", String.format("%012d", amount)) + tlv("DF02", seq);
                return result(OK, "交易成功").put("epurseDTO", new JSONObject().put("tranScript", script));
            }
            case "/ecash/confirm":
            case "/ecash/correct": {
                Load load = loads.get(req.optString("frontTrsSeq"));
                if (load == null || load.state.equals("reversed")) {
                    return result(NO_SUCH_LOAD, "原交易不存在");
                }
                if (path.equals("/ecash/confirm")) {
                    load.state = "confirmed";
                } else {
                    load.state = "reversed";
                    cards.get(load.cardNo).account += load.amount;
                }
                return result(OK, "交易成功");
            }
        }
        return result("9999999", "未知交易");
    }

    /** The PIN behind CardPwd, if RS is a server random this bank gave out. */
    private String pin(JSONObject data) throws Exception {
        String serverRandom = data.optString("RS");
        return randoms.contains(serverRandom)
                ? decryptPin(data.getString("CardPwd"), data.getString("CardPwd_RC"), serverRandom) : null;
    }

    /** Undoes the SIP cryptor's encryption: the client random under RSA, the PIN under AES keyed by both randoms. */
    public static String decryptPin(String cardPwd, String cardPwdRc, String serverRandom) throws Exception {
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(SIP_PRIVATE_KEY)));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, key);
        byte[] clientRandom = rsa.doFinal(Base64.getDecoder().decode(cardPwdRc));
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(clientRandom);
        sha.update(serverRandom.getBytes(StandardCharsets.UTF_8));
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(sha.digest(), 16), "AES"));
        return new String(aes.doFinal(Base64.getDecoder().decode(cardPwd)), StandardCharsets.UTF_8);
    }

    /** The sign-in page; a right password sends the browser to redirect_uri with the user's id, client id and token. */
    private void signIn(HttpExchange ex, String query) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        Customer c = customers.get(form.get("userId"));
        String redirect = form.get("redirect_uri");
        if (c != null && c.password.equals(form.get("password")) && redirect != null) {
            ex.getResponseHeaders().set("Location", redirect + "?userId=" + URLEncoder.encode(form.get("userId"), "UTF-8")
                    + "&clientId=" + URLEncoder.encode(c.clientId, "UTF-8") + "&accessToken=" + URLEncoder.encode(c.token, "UTF-8"));
            send(ex, 302, "text/html", new byte[0]);
            return;
        }
        String page = "<html><body><form method=\"post\" action=\"/oauth/authorize\">"
                + (form.containsKey("password") ? "<p>用户名或密码错误</p>" : "")
                + "<input name=\"userId\"/><input name=\"password\" type=\"password\"/>"
                + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + (redirect == null ? "" : redirect) + "\"/>"
                + "<button type=\"submit\">登录</button></form></body></html>";
        send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject result(String code, String message) throws Exception {
        return new JSONObject().put("serviceResponse", new JSONObject().put("responseCode", code).put("responseMsg", message));
    }

    private static String tlv(String tag, String hexValue) {
        return tag + String.format("%02X", hexValue.length() / 2) + hexValue;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
