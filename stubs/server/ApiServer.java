/*
 * Serves every request on one path: handle merges the query string with any POST form body (body
 * fields win on a shared name), then route runs under the server's lock. Every page except login,
 * forget_page and verify_otp needs a user_id and user_key matching one account, and each login
 * issues that account a new key. A null answer becomes a 404, a RuntimeException a 500, a String
 * is sent as HTML and any other answer as JSON. Each call to start keeps the one HTTP server but
 * reloads both data files, which drops all customers, entries, reminders, sent SMS and session
 * keys.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Stand-in for the app's server API (server_api_url + "?page=NAME"), which cannot be had here,
 * with its SMS and payment parts. It keeps each shop account's customers, categories, entries and
 * reminders in memory and computes every answer from them; the accounts and the offer catalogue
 * come from accounts.tsv and offers.tsv beside this file. Its SMS part prints each SMS (reset
 * codes, reminders) and keeps it; its payment part (pay_add) answers a plain page that takes no
 * payment. Start it from the project's root with: java stubs/server/ApiServer.java [port]
 */
public class ApiServer {

    private static final int PAGE_SIZE = 10;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy", Locale.US);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("hh:mm a", Locale.US);

    private static ApiServer running;

    private final Path dataDir;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final List<Map<String, String>> offers = new ArrayList<>();
    private final List<String[]> sentSms = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port, Paths.get("stubs/server"));
        System.out.println("Stand-in server on http://127.0.0.1:" + port + "/api");
    }

    /**
     * Starts the server once on 127.0.0.1 and returns it; a later call returns the same server
     * with its data loaded afresh from the data files.
     */
    public static synchronized ApiServer start(int port, Path dataDir) throws IOException {
        if (running == null) {
            ApiServer server = new ApiServer(dataDir);
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            http.createContext("/api", server::handle);
            http.start();
            running = server;
        }
        running.load();
        return running;
    }

    private ApiServer(Path dataDir) {
        this.dataDir = dataDir;
    }

    private synchronized void load() throws IOException {
        accounts.clear();
        offers.clear();
        sentSms.clear();
        for (String[] row : rows("accounts.tsv")) {
            accounts.put(row[1], new Account(row[0], row[2]));
        }
        String[] keys = {"id", "type", "operator", "name", "price", "offer_commission", "note"};
        for (String[] row : rows("offers.tsv")) {
            Map<String, String> offer = new LinkedHashMap<>();
            for (int i = 0; i < keys.length; i++) offer.put(keys[i], row[i]);
            offers.add(offer);
        }
    }

    private List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(dataDir.resolve(file), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split("\t", -1));
        }
        return rows;
    }

    /** The texts of the SMS sent to a number, oldest first. */
    public synchronized List<String> smsTo(String phone) {
        List<String> texts = new ArrayList<>();
        for (String[] sms : sentSms) if (sms[0].equals(phone)) texts.add(sms[1]);
        return texts;
    }

    // ---- the SMS part ----

    private void sendSms(String to, String text) {
        sentSms.add(new String[]{to, text});
        System.out.println("[SMS to " + to + "] " + text);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = parseForm(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            q.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        Object answer;
        int code = 200;
        synchronized (this) {
            try {
                answer = route(q.getOrDefault("page", ""), q);
            } catch (RuntimeException e) {
                code = 500;
                answer = error("সার্ভার এরর: " + e);
            }
        }
        if (answer == null) {
            code = 404;
            answer = error("পেজ পাওয়া যায়নি");
        }
        boolean html = answer instanceof String;
        byte[] body = (html ? (String) answer : json(answer)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (html ? "text/html" : "application/json") + "; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        if (text == null || text.isEmpty()) return form;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private Object route(String page, Map<String, String> q) {
        switch (page) {
            case "login": return login(q);
            case "forget_page": return forgetPage(q);
            case "verify_otp": return verifyOtp(q);
        }
        Account account = accounts.values().stream()
                .filter(a -> a.id.equals(q.get("user_id")) && a.key != null && a.key.equals(q.get("user_key")))
                .findFirst().orElse(null);
        if (account == null) return error("সেশন শেষ, আবার লগইন করুন");
        switch (page) {
            case "baki_customer_list": return customerList(account);
            case "baki_customer_add": return customerAdd(account, q);
            case "get_customer_info": return customerInfo(account, q);
            case "baki_main_category_list": return mainCategoryList(account);
            case "save_baki_entry": return saveEntry(account, q);
            case "baki_customer_ledger": return ledger(account, q);
            case "baki_category_list": return categoryList(account, q);
            case "baki_category_add": return categoryAdd(account, q);
            case "baki_category_delete": return categoryDelete(account, q);
            case "reminder_data": return reminderData(account, q);
            case "send_reminder_sms": return sendReminder(account, q);
            case "all_reminder_data": return allReminders(account, q);
            case "offer_list": return offerList(q);
            case "recharge_offer": return rechargeOffer(q);
            case "pay_add": return payAdd(q);
            default: return null;
        }
    }

    // ---- sign in and password reset ----

    private Object login(Map<String, String> q) {
        Account account = accounts.get(q.getOrDefault("login_phone", ""));
        if (account == null || !account.password.equals(q.get("login_password"))) {
            return error("মোবাইল নম্বর বা পাসওয়ার্ড ভুল");
        }
        account.key = UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> answer = success("লগইন সফল");
        answer.put("user_id", account.id);
        answer.put("user_key", account.key);
        return answer;
    }

    private Object forgetPage(Map<String, String> q) {
        String phone = q.getOrDefault("forget_number", "");
        Account account = accounts.get(phone);
        if (account == null) return error("এই নম্বরে কোনো অ্যাকাউন্ট নেই");
        account.resetCode = String.format("%06d", random.nextInt(1_000_000));
        sendSms(phone, "আপনার পাসওয়ার্ড রিসেট কোড: " + account.resetCode);
        return success("কোড পাঠানো হয়েছে");
    }

    private Object verifyOtp(Map<String, String> q) {
        Account account = accounts.get(q.getOrDefault("forget_number", ""));
        if (account == null || account.resetCode == null || !account.resetCode.equals(q.get("otp"))) {
            return error("কোড সঠিক নয়");
        }
        String newPassword = q.getOrDefault("new_password", "");
        if (newPassword.isEmpty()) return error("নতুন পাসওয়ার্ড লিখুন");
        account.password = newPassword;
        account.resetCode = null;
        return success("পাসওয়ার্ড পরিবর্তন হয়েছে");
    }

    // ---- customers and their ledger ----

    private Object customerList(Account account) {
        List<Object> customers = new ArrayList<>();
        for (Customer c : reversed(new ArrayList<>(account.customers.values()))) {
            Entry last = null;
            for (Entry e : account.entries) if (e.phone.equals(c.phone)) last = e;
            customers.add(obj("name", c.name, "phone", c.phone, "amount", money(account.due(c.phone)),
                    "last_transaction", last == null ? "কোনো লেনদেন নেই" : last.time.format(DATE),
                    "initial", initial(c.name)));
        }
        Map<String, Object> answer = success("");
        answer.put("customers", customers);
        return answer;
    }

    private Object customerAdd(Account account, Map<String, String> q) {
        String name = q.getOrDefault("cus_name", "").trim();
        String phone = q.getOrDefault("cus_phone", "").trim();
        if (name.isEmpty()) return error("নাম লিখুন");
        if (!phone.matches("01\\d{9}")) return error("সঠিক ১১ ডিজিটের নম্বর দিন");
        if (account.customers.containsKey(phone)) return error("এই নম্বরে কাস্টমার আগেই আছে");
        account.customers.put(phone, new Customer(name, phone, q.getOrDefault("cus_address", "").trim()));
        return success("কাস্টমার যোগ হয়েছে");
    }

    private Object customerInfo(Account account, Map<String, String> q) {
        Customer c = account.customers.get(q.getOrDefault("cus_phone", ""));
        if (c == null) return error("কাস্টমার পাওয়া যায়নি");
        Map<String, Object> answer = success("");
        answer.put("data", obj("name", c.name, "phone", c.phone, "initial", initial(c.name)));
        return answer;
    }

    private Object saveEntry(Account account, Map<String, String> q) {
        Customer c = account.customers.get(q.getOrDefault("cus_phone", ""));
        if (c == null) return error("কাস্টমার পাওয়া যায়নি");
        String type = q.getOrDefault("type", "");
        if (!type.equals("baki") && !type.equals("joma")) return error("লেনদেনের ধরন সঠিক নয়");
        BigDecimal amount = amount(q.get("amount"));
        if (amount == null || amount.signum() <= 0) return error("সঠিক টাকার পরিমাণ দিন");
        String category = q.getOrDefault("category", "");
        if (account.category(category) == null) return error("ক্যাটাগরি পাওয়া যায়নি");
        account.entries.add(new Entry(c.phone, category, amount, type.equals("baki"), q.getOrDefault("note", "").trim()));
        return success(type.equals("baki") ? "বাকি সেভ হয়েছে" : "জমা সেভ হয়েছে");
    }

    private Object ledger(Account account, Map<String, String> q) {
        Customer c = account.customers.get(q.getOrDefault("customer_phone", ""));
        if (c == null) return error("কাস্টমার পাওয়া যায়নি");
        List<Entry> entries = reversed(filter(account.entries, e -> e.phone.equals(c.phone)));
        BigDecimal totalBaki = BigDecimal.ZERO;
        for (Entry e : entries) if (e.due) totalBaki = totalBaki.add(e.amount);
        List<Object> history = new ArrayList<>();
        for (Entry e : page(entries, q.get("page_no"))) {
            history.add(obj("title", e.category, "date", e.time.format(DATE) + " " + e.time.format(TIME),
                    "amount", money(e.amount), "type", e.due ? "due" : "deposit", "note", e.note));
        }
        Map<String, Object> answer = success("");
        answer.put("current_due", money(account.due(c.phone)));
        answer.put("total_baki", money(totalBaki));
        answer.put("user_note", c.address);
        answer.put("history", history);
        return answer;
    }

    // ---- categories ----

    private Object mainCategoryList(Account account) {
        List<Object> categories = new ArrayList<>();
        for (String[] cat : account.categories) categories.add(obj("name", cat[0], "color", cat[1]));
        Map<String, Object> answer = success("");
        answer.put("categories", categories);
        return answer;
    }

    private Object categoryList(Account account, Map<String, String> q) {
        BigDecimal totalDue = BigDecimal.ZERO;
        int owing = 0;
        for (Customer c : account.customers.values()) {
            BigDecimal due = account.due(c.phone);
            totalDue = totalDue.add(due);
            if (due.signum() > 0) owing++;
        }
        List<Object> categories = new ArrayList<>();
        for (String[] cat : page(account.categories, q.get("page_no"))) {
            BigDecimal baki = BigDecimal.ZERO, joma = BigDecimal.ZERO;
            List<String> customers = new ArrayList<>();
            for (Entry e : account.entries) {
                if (!e.category.equals(cat[0])) continue;
                if (e.due) baki = baki.add(e.amount); else joma = joma.add(e.amount);
                if (!customers.contains(e.phone)) customers.add(e.phone);
            }
            categories.add(obj("name", cat[0], "customer_count", String.valueOf(customers.size()),
                    "baki", money(baki), "joma", money(joma), "color", cat[1]));
        }
        Map<String, Object> answer = success("");
        answer.put("total_due", money(totalDue));
        answer.put("short_info", account.categories.size() + "টি ক্যাটাগরি, " + owing + " জন কাস্টমারের কাছে বাকি");
        answer.put("categories", categories);
        return answer;
    }

    private Object categoryAdd(Account account, Map<String, String> q) {
        String name = q.getOrDefault("baki_category_name", "").trim();
        String color = q.getOrDefault("baki_category_color", "");
        if (name.isEmpty()) return error("নাম লিখুন");
        if (!color.matches("#[0-9A-Fa-f]{6}")) return error("রং সঠিক নয়");
        if (account.category(name) != null) return error("এই নামে ক্যাটাগরি আগেই আছে");
        account.categories.add(new String[]{name, color});
        return success("ক্যাটাগরি যোগ হয়েছে");
    }

    private Object categoryDelete(Account account, Map<String, String> q) {
        String[] cat = account.category(q.getOrDefault("category_name", ""));
        if (cat == null) return error("ক্যাটাগরি পাওয়া যায়নি");
        account.categories.remove(cat);
        return success("ক্যাটাগরি মুছে ফেলা হয়েছে");
    }

    // ---- reminders ----

    private Object reminderData(Account account, Map<String, String> q) {
        Customer c = account.customers.get(q.getOrDefault("customer_phone", ""));
        if (c == null) return error("কাস্টমার পাওয়া যায়নি");
        String due = money(account.due(c.phone));
        List<Object> templates = new ArrayList<>();
        templates.add(obj("name", "বাকি মনে করানো",
                "message", "প্রিয় " + c.name + ", আপনার কাছে ৳" + due + " বাকি আছে। অনুগ্রহ করে দ্রুত পরিশোধ করুন।"));
        templates.add(obj("name", "বিনীত অনুরোধ",
                "message", "সম্মানিত " + c.name + ", আপনার বাকি ৳" + due + "। সুবিধামতো সময়ে দোকানে এসে পরিশোধ করার অনুরোধ রইল। ধন্যবাদ।"));
        List<Reminder> reminders = reversed(filter(account.reminders, r -> r.phone.equals(c.phone)));
        Map<String, Object> answer = success("");
        answer.put("total_due", due);
        answer.put("templates", templates);
        answer.put("history", reminderRows(page(reminders, q.get("page_no"))));
        return answer;
    }

    private Object sendReminder(Account account, Map<String, String> q) {
        Customer c = account.customers.get(q.getOrDefault("phone", ""));
        if (c == null) return error("কাস্টমার পাওয়া যায়নি");
        String message = q.getOrDefault("message", "").trim();
        if (message.isEmpty()) return error("মেসেজ লিখুন");
        sendSms(c.phone, message);
        account.reminders.add(new Reminder(c, message));
        return success("SMS পাঠানো হয়েছে");
    }

    private Object allReminders(Account account, Map<String, String> q) {
        String search = q.getOrDefault("search", "").trim().toLowerCase(Locale.ROOT);
        List<Reminder> reminders = reversed(filter(account.reminders, r -> search.isEmpty()
                || r.message.toLowerCase(Locale.ROOT).contains(search)
                || r.name.toLowerCase(Locale.ROOT).contains(search) || r.phone.contains(search)));
        Map<String, Object> answer = success("");
        answer.put("history", reminderRows(page(reminders, q.get("page_no"))));
        return answer;
    }

    private static List<Object> reminderRows(List<Reminder> reminders) {
        List<Object> rows = new ArrayList<>();
        for (Reminder r : reminders) {
            rows.add(obj("date", r.time.format(DATE), "time", r.time.format(TIME), "status", "সফল", "message", r.message));
        }
        return rows;
    }

    // ---- offers, recharge and payment ----

    private Object offerList(Map<String, String> q) {
        String operator = q.getOrDefault("offer_operator", "All");
        String type = q.getOrDefault("offer_type", "Drive");
        List<Map<String, String>> matching = filter(offers, o -> o.get("type").equalsIgnoreCase(type)
                && (operator.equals("All") || o.get("operator").equals(operator)));
        return new ArrayList<Object>(page(matching, q.get("offer_page")));
    }

    private Object rechargeOffer(Map<String, String> q) {
        Map<String, String> offer = offers.stream().filter(o -> o.get("id").equals(q.get("recharge_offer_id")))
                .findFirst().orElse(null);
        if (offer == null) return error("অফার পাওয়া যায়নি");
        if (!offer.get("operator").equals(q.get("recharge_offer_operator"))
                || !offer.get("name").equals(q.get("recharge_offer_pack_name"))
                || !offer.get("type").equalsIgnoreCase(q.getOrDefault("recharge_offer_type", ""))) {
            return error("অফারের তথ্য মিলছে না");
        }
        String mobile = q.getOrDefault("recharge_offer_mobile", "");
        if (!mobile.matches("01\\d{9}")) return error("সঠিক মোবাইল নম্বর দিন");
        BigDecimal payable = new BigDecimal(offer.get("price")).subtract(new BigDecimal(offer.get("offer_commission")));
        BigDecimal amount = amount(q.get("recharge_offer_amount"));
        if (amount == null || amount.compareTo(payable) != 0) return error("টাকার পরিমাণ সঠিক নয়");
        return success("রিচার্জ অনুরোধ গ্রহণ করা হয়েছে: " + mobile + ", ৳" + money(amount));
    }

    /** The payment part: a plain page that shows the request and takes no payment. */
    private Object payAdd(Map<String, String> q) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>পেমেন্ট</title></head><body>"
                + "<h2>টাকা যোগ: ৳" + escape(q.getOrDefault("pay_amount", "")) + "</h2>"
                + "<p>ধরন: " + escape(q.getOrDefault("pay_type", "")) + "</p>"
                + "<p>এটি পেমেন্টের স্ট্যান্ড-ইন: কোনো পেমেন্ট নেওয়া হয় না। অবস্থা: অপরিশোধিত (unpaid)</p>"
                + "</body></html>";
    }

    // ---- helpers ----

    private static <T> List<T> filter(List<T> list, Predicate<T> keep) {
        List<T> out = new ArrayList<>();
        for (T t : list) if (keep.test(t)) out.add(t);
        return out;
    }

    private static <T> List<T> reversed(List<T> list) {
        List<T> out = new ArrayList<>(list);
        java.util.Collections.reverse(out);
        return out;
    }

    /** One page of 10; pageText is the 1-based page number as sent. */
    private static <T> List<T> page(List<T> list, String pageText) {
        int pageNo = pageNo(pageText);
        return list.subList(Math.min(list.size(), (pageNo - 1) * PAGE_SIZE), Math.min(list.size(), pageNo * PAGE_SIZE));
    }

    private static int pageNo(String text) {
        try {
            return Math.max(1, Integer.parseInt(text));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private static BigDecimal amount(String text) {
        try {
            return new BigDecimal(text.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String money(BigDecimal amount) {
        return amount.signum() == 0 ? "0" : amount.stripTrailingZeros().toPlainString();
    }

    private static String initial(String name) {
        return name.isEmpty() ? "" : name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static Map<String, Object> success(String message) {
        return obj("status", "success", "message", message);
    }

    private static Map<String, Object> error(String message) {
        return obj("status", "error", "message", message);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String json(Object value) {
        StringBuilder out = new StringBuilder();
        writeJson(value, out);
        return out.toString();
    }

    private static void writeJson(Object value, StringBuilder out) {
        if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!first) out.append(',');
                first = false;
                writeJson(String.valueOf(e.getKey()), out);
                out.append(':');
                writeJson(e.getValue(), out);
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            boolean first = true;
            for (Object item : (List<?>) value) {
                if (!first) out.append(',');
                first = false;
                writeJson(item, out);
            }
            out.append(']');
        } else {
            out.append('"');
            for (char ch : String.valueOf(value).toCharArray()) {
                if (ch == '"' || ch == '\\') out.append('\\').append(ch);
                else if (ch < 0x20) out.append(String.format("\\u%04x", (int) ch));
                else out.append(ch);
            }
            out.append('"');
        }
    }

    // ---- the data ----

    private static class Account {
        final String id;
        String password, key, resetCode;
        final Map<String, Customer> customers = new LinkedHashMap<>();
        final List<String[]> categories = new ArrayList<>();   // name, colour
        final List<Entry> entries = new ArrayList<>();
        final List<Reminder> reminders = new ArrayList<>();

        Account(String id, String password) {
            this.id = id;
            this.password = password;
        }

        /** Dues less deposits. */
        BigDecimal due(String customerPhone) {
            BigDecimal due = BigDecimal.ZERO;
            for (Entry e : entries) {
                if (e.phone.equals(customerPhone)) due = e.due ? due.add(e.amount) : due.subtract(e.amount);
            }
            return due;
        }

        String[] category(String name) {
            for (String[] cat : categories) if (cat[0].equalsIgnoreCase(name)) return cat;
            return null;
        }
    }

    private static class Customer {
        final String name, phone, address;

        Customer(String name, String phone, String address) {
            this.name = name;
            this.phone = phone;
            this.address = address;
        }
    }

    private static class Entry {
        final String phone, category, note;
        final BigDecimal amount;
        final boolean due;
        final LocalDateTime time = LocalDateTime.now();

        Entry(String phone, String category, BigDecimal amount, boolean due, String note) {
            this.phone = phone;
            this.category = category;
            this.amount = amount;
            this.due = due;
            this.note = note;
        }
    }

    private static class Reminder {
        final String phone, name, message;
        final LocalDateTime time = LocalDateTime.now();

        Reminder(Customer customer, String message) {
            this.phone = customer.phone;
            this.name = customer.name;
            this.message = message;
        }
    }
}
