/*
 * A small working replacement for the app's web server (the ApiService endpoints the app calls),
 * for local runs and tests. It listens on 127.0.0.1 only.
 *
 * Start: java server.LocalServer <port> <dataFolder>, or LocalServer.start(port, folder) in-process
 * (port 0 = any free port). The app's base URL is then http://127.0.0.1:<port>/app/; endpoints are
 * matched by the end of the path, so "/apps/selada/..." paths from the host root work as well.
 *
 * The user is the jwt string the app sends (the Firebase stand-in's token). State (accounts,
 * requests with their replies, bills, tickets, pictures, backups) is kept in <dataFolder>/state.json.
 * Products, active period prices, banks, operator prefixes and the first bills are read from
 * <dataFolder>/data.json, written from DEFAULT_DATA below on first start and free to edit.
 * Uploads go to <dataFolder>/backup/ and <dataFolder>/images/.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the app's endpoints over HTTP on 127.0.0.1. handle picks an endpoint by the end of the
 * request path and is synchronized with the public helpers, so only one call at a time changes the
 * shared State. After each handled endpoint, that State is written to state.json through a
 * temporary file. Data is loaded from data.json once, at construction. Each r.php message is
 * stored as a Rec with the next idRecv before its dot-separated form is checked, so failed
 * requests are kept too. A bill can only be paid after a successful TAG- check of the same code
 * and destination by the same user.
 */
public class LocalServer {
    /** Written to data.json on first start; single quotes stand for double quotes. */
    static final String DEFAULT_DATA = "{'startBalance': 0, 'products': ["
            + "{'itemCode': 'TSEL-AA-5', 'itemName': 'Telkomsel 5.000', 'productType': 2, 'buyPrice': 5600, 'status': 1},"
            + "{'itemCode': 'TSEL-AA-10', 'itemName': 'Telkomsel 10.000', 'productType': 2, 'buyPrice': 10600, 'status': 1},"
            + "{'itemCode': 'ISAT-AA-10', 'itemName': 'Indosat 10.000', 'productType': 2, 'buyPrice': 10800, 'status': 1},"
            + "{'itemCode': 'XL-AA-10', 'itemName': 'XL 10.000', 'productType': 2, 'buyPrice': 10700, 'status': 1},"
            + "{'itemCode': 'TRI-AA-10', 'itemName': 'Tri 10.000', 'productType': 2, 'buyPrice': 10500, 'status': 1},"
            + "{'itemCode': 'AXIS-AA-10', 'itemName': 'Axis 10.000', 'productType': 2, 'buyPrice': 10900, 'status': 0},"
            + "{'itemCode': 'PLN-K1-20', 'itemName': 'Token PLN 20.000', 'productType': 3, 'buyPrice': 20800, 'status': 1},"
            + "{'itemCode': 'PLN-PASCA', 'itemName': 'PLN Pascabayar', 'productType': 4, 'buyPrice': 2500, 'status': 1},"
            + "{'itemCode': 'BPJS-KES', 'itemName': 'BPJS Kesehatan', 'productType': 30, 'buyPrice': 2500, 'status': 1},"
            + "{'itemCode': 'PDAM-KOTA', 'itemName': 'PDAM Kota', 'productType': 39, 'buyPrice': 2000, 'status': 1}],"
            + "'activePeriods': [{'price': 25000, 'activePeriodCode': 'AP30', 'activePeriod': 30},"
            + "{'price': 60000, 'activePeriodCode': 'AP90', 'activePeriod': 90}, {'price': 200000, 'activePeriodCode': 'AP365', 'activePeriod': 365}],"
            + "'banks': [{'idBank': 1, 'bankNameInfo': 'BCA a.n. Toko Contoh', 'accountNumber': '1234567890', 'onlineStatus': 1},"
            + "{'idBank': 2, 'bankNameInfo': 'MANDIRI a.n. Toko Contoh', 'accountNumber': '1230004567890', 'onlineStatus': 1},"
            + "{'idBank': 3, 'bankNameInfo': 'BRI a.n. Toko Contoh', 'accountNumber': '012301000123456', 'onlineStatus': 0}],"
            + "'prefixes': {'TSEL': ['0811', '0812', '0813', '0821', '0822', '0823', '0851', '0852', '0853'],"
            + "'ISAT': ['0814', '0815', '0816', '0855', '0856', '0857', '0858'], 'XL': ['0817', '0818', '0819', '0859', '0877', '0878', '0879'],"
            + "'AXIS': ['0831', '0832', '0838', '0859'], 'TRI': ['0895', '0896', '0897', '0898', '0899']},"
            + "'bills': [{'code': 'PLN-PASCA', 'dest': '512345678901', 'name': 'BUDI SANTOSO', 'period': '202401', 'amount': 125000},"
            + "{'code': 'BPJS-KES', 'dest': '8888801234567890', 'name': 'SITI AMINAH', 'period': '202401', 'amount': 150000},"
            + "{'code': 'PDAM-KOTA', 'dest': '100234', 'name': 'AHMAD', 'period': '202401', 'amount': 87500}]}";

    static final String LOGIN = "Silahkan login ulang";
    static final TimeZone JAKARTA = TimeZone.getTimeZone("Asia/Jakarta");

    static class Product { String itemCode, itemName; int productType, buyPrice, status; }
    static class Period { int price; String activePeriodCode; int activePeriod; }
    static class Bank { String accountNumber, bankNameInfo; int idBank, onlineStatus; }
    static class Bill { String code, dest, name, period; long amount; boolean paid; int paidIdRecv; }
    static class Data {
        long startBalance;
        List<Product> products = new ArrayList<>();
        List<Period> activePeriods = new ArrayList<>();
        List<Bank> banks = new ArrayList<>();
        Map<String, List<String>> prefixes = new HashMap<>();
        List<Bill> bills = new ArrayList<>();
    }
    static class Account {
        String user, activePeriod = "", fcmId, lang, sku, subsPeriod, skuDetails;
        int idUser, paymentMethod;
        long balance;
        JsonObject shop;
    }
    /** One request and its reply, with the field names of model.MessageRecord. */
    static class Rec {
        int id, idRecv, productType, buyPrice;
        String dateInsert, email, message, reply, additional = "";
    }
    static class Ticket { int idRecv; String user, date; long amount, uniqueAmount; boolean paid; }
    static class Picture { String user, itemCode, file; int numPicture; }
    static class State {
        int lastId, lastUser;
        Map<String, Account> accounts = new LinkedHashMap<>();
        List<Rec> records = new ArrayList<>();
        List<Bill> bills;
        List<Ticket> tickets = new ArrayList<>();
        List<Picture> pictures = new ArrayList<>();
        List<Map<String, Object>> backups = new ArrayList<>();
    }

    private final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private final Random random = new Random();
    private final File folder;
    private final Data data;
    private State state;
    private HttpServer http;

    private LocalServer(File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        File dataFile = new File(folder, "data.json");
        if (!dataFile.exists()) {
            Files.write(dataFile.toPath(), utf8(gson.toJson(gson.fromJson(DEFAULT_DATA.replace('\'', '"'), Data.class))));
        }
        data = gson.fromJson(utf8(Files.readAllBytes(dataFile.toPath())), Data.class);
        File stateFile = new File(folder, "state.json");
        state = stateFile.exists() ? gson.fromJson(utf8(Files.readAllBytes(stateFile.toPath())), State.class) : new State();
        if (state.bills == null) state.bills = data.bills;
    }

    public static LocalServer start(int port, File dataFolder) throws IOException {
        LocalServer s = new LocalServer(dataFolder);
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) throw new IllegalArgumentException("usage: LocalServer <port> <dataFolder>");
        LocalServer s = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("LocalServer at http://127.0.0.1:" + s.getPort() + "/app/ , data in " + s.folder.getAbsolutePath());
    }

    public int getPort() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** For tests and local runs: sets a user's balance (the account is made if needed). */
    public synchronized void setBalance(String user, long amount) throws IOException {
        account(user, null).balance = amount;
        save();
    }

    public synchronized long getBalance(String user) {
        Account a = state.accounts.get(user);
        return a == null ? 0 : a.balance;
    }

    /** For tests and local runs: adds an unpaid bill that TAG-<code>.<dest> will find. */
    public synchronized void addBill(String code, String dest, String name, long amount) throws IOException {
        Bill b = new Bill();
        b.code = code;
        b.dest = dest;
        b.name = name;
        b.period = now("yyyyMM");
        b.amount = amount;
        state.bills.add(b);
        save();
    }

    /** Stands for the bank transfer of a deposit ticket: credits its amount, replies with productType 12. */
    public synchronized boolean payTicket(int idRecv) throws IOException {
        for (Ticket t : state.tickets) {
            if (t.idRecv != idRecv || t.paid) continue;
            t.paid = true;
            Account a = account(t.user, null);
            a.balance += t.uniqueAmount;
            Rec r = newRec(a, "DEPOSIT." + t.uniqueAmount, 12);
            r.reply = "Deposit " + rp(t.uniqueAmount) + " diterima. Saldo=" + dots(a.balance);
            save();
            return true;
        }
        return false;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        Object reply;
        try {
            if (path.contains("/apps/selada/images/")) {
                serveImage(ex, path.substring(path.lastIndexOf('/') + 1));
                return;
            } else if (path.endsWith("/get_my_shop.php")) reply = getMyShop(q);
            else if (path.endsWith("/update_subs_info.php")) reply = updateSubsInfo(q);
            else if (path.endsWith("/get_active_period.php")) reply = getActivePeriod(q);
            else if (path.endsWith("/r.php")) reply = request(gson.fromJson(utf8(body), JsonObject.class));
            else if (path.endsWith("/get_status.php")) reply = getStatus(q);
            else if (path.endsWith("/get_buy_price.php")) reply = getBuyPrice(q);
            else if (path.endsWith("/get_pulsa_bank.php")) reply = map("pulsaBank", data.banks);
            else if (path.endsWith("/get_shop_detail.php")) reply = getShopDetail(q);
            else if (path.endsWith("/update_shop_detail.php")) reply = updateShopDetail(gson.fromJson(utf8(body), JsonObject.class));
            else if (path.endsWith("/upload_backup.php")) reply = uploadBackup(ex.getRequestHeaders().getFirst("Content-Type"), body);
            else if (path.endsWith("/get_products.php")) reply = data.products;
            else if (path.endsWith("/get_picture.php")) reply = getPicture(q, ex.getRequestHeaders().getFirst("Host"));
            else if (path.endsWith("/upload_image.php")) reply = uploadImage(gson.fromJson(utf8(body), JsonObject.class));
            else if (path.endsWith("/delete_image.php")) reply = deleteImage(q);
            else {
                send(ex, 404, "application/json", utf8(gson.toJson(map("status", 0, "message", "Not found: " + path))));
                return;
            }
            save();
        } catch (RuntimeException e) {
            reply = map("idRecv", 0, "status", 0, "message", "Server error: " + e);
        }
        send(ex, 200, "application/json; charset=utf-8", utf8(gson.toJson(reply)));
    }

    // ---- accounts, status, subscription, active period ----
    /** The account of a user key, made on first use; null for no key. */
    private Account account(String user, String fcmId) {
        if (user == null || user.trim().isEmpty()) return null;
        Account a = state.accounts.get(user);
        if (a == null) {
            a = new Account();
            a.user = user;
            a.idUser = ++state.lastUser;
            a.balance = data.startBalance;
            state.accounts.put(user, a);
        }
        if (fcmId != null && !fcmId.isEmpty()) a.fcmId = fcmId;
        return a;
    }

    private Object getMyShop(Map<String, String> q) {
        Account a = account(q.get("jwt"), q.get("fcmId"));
        if (a == null) return map("status", 0, "message", LOGIN);
        int limit = toInt(q.get("limit"));
        List<Rec> sent = new ArrayList<>();
        for (int i = state.records.size() - 1; i >= 0 && (limit <= 0 || sent.size() < limit); i--) {
            Rec r = state.records.get(i);
            if (r.email.equals(a.user) && !r.message.equalsIgnoreCase("SETFCM")) sent.add(r);
        }
        return map("status", 1, "message", "OK", "balance", (int) a.balance, "activePeriod", a.activePeriod, "sent", sent);
    }

    private Object updateSubsInfo(Map<String, String> q) {
        Account a = account(q.get("jwt"), q.get("fcmId"));
        if (a == null) return map("status", 0, "message", LOGIN);
        a.lang = q.get("lang");
        a.sku = q.get("sku");
        a.subsPeriod = q.get("subs_period");
        a.paymentMethod = toInt(q.get("payment_method"));
        a.skuDetails = q.get("sku_details");
        return map("status", 1, "message", "Langganan " + a.sku + " tersimpan");
    }

    private Object getActivePeriod(Map<String, String> q) {
        if (account(q.get("jwt"), q.get("fcmId")) == null) return map("status", 0, "message", LOGIN);
        return map("status", 1, "message", "OK", "data", data.activePeriods);
    }

    private Object getStatus(Map<String, String> q) {
        String user = q.get("jwt");
        int idRecv = toInt(q.get("idRecv"));
        for (Rec r : state.records) {
            if (r.idRecv == idRecv && r.email.equals(user)) return map("status", 1, "message", r.reply, "sent", r);
        }
        return map("status", 0, "message", "Transaksi " + idRecv + " tidak ditemukan");
    }

    private Object getBuyPrice(Map<String, String> q) {
        Product p = product(stripTag(q.get("item_code")));
        if (p == null) return map("idRecv", 0, "status", -1, "message", "Produk " + q.get("item_code") + " tidak dikenal");
        if (p.status != 1) return map("idRecv", 0, "status", -1, "message", "Produk " + p.itemCode + " sedang gangguan");
        return map("idRecv", 0, "status", 1, "message", String.valueOf(p.buyPrice));
    }

    // ---- r.php: one ClientRequest, stored with its reply ----
    private Object request(JsonObject body) {
        String message = str(body, "message");
        Account a = account(str(body, "jwt"), str(body, "fcmId"));
        if (a == null) return map("idRecv", 0, "status", 0, "message", LOGIN);
        if (message.isEmpty()) return map("idRecv", 0, "status", 0, "message", "Pesan kosong");
        Rec r = newRec(a, message, 0);
        String[] p = message.split("\\.", -1);
        boolean ok;
        if (message.equalsIgnoreCase("SETFCM")) {
            ok = true;
            r.reply = "FCM ID tersimpan";
        } else if (p[0].equalsIgnoreCase("TIKET") && p.length == 2) {
            ok = ticket(a, r, toLong(p[1]));
        } else if (p[0].equalsIgnoreCase("ACTPERIOD") && p.length == 2) {
            ok = activePeriod(a, r, toLong(p[1]));
        } else if (p[0].toUpperCase().startsWith("TAG-") && p.length == 2) {
            ok = checkBill(r, stripTag(p[0]), p[1]);
        } else if (p.length == 3 && toLong(p[2]) > 0) {
            ok = saleOrPayment(a, r, stripTag(p[0]), p[1], toInt(str(body, "idRecvCheckBill")), toInt(str(body, "proposedBuyPrice")));
        } else {
            ok = fail(r, "GAGAL. Format pesan salah: " + message);
        }
        return map("idRecv", r.idRecv, "status", ok ? 1 : 0, "message", r.reply);
    }

    private Rec newRec(Account a, String message, int productType) {
        Rec r = new Rec();
        r.id = r.idRecv = ++state.lastId;
        r.dateInsert = now("yyyy-MM-dd HH:mm:ss");
        r.email = a.user;
        r.message = message;
        r.productType = productType;
        state.records.add(r);
        return r;
    }

    private boolean ticket(Account a, Rec r, long amount) {
        r.productType = 11;
        if (amount < 10000 || amount > 10000000) return fail(r, "GAGAL. Nominal deposit harus antara Rp.10.000 dan Rp.10.000.000");
        Ticket t = new Ticket();
        t.idRecv = r.idRecv;
        t.user = a.user;
        t.date = now("yyyy-MM-dd");
        t.amount = amount;
        boolean taken = true;
        while (taken) {
            t.uniqueAmount = amount + 1 + random.nextInt(999);
            taken = false;
            for (Ticket o : state.tickets) taken |= !o.paid && o.date.equals(t.date) && o.uniqueAmount == t.uniqueAmount;
        }
        state.tickets.add(t);
        // MyShopViewHolder offers the first "Rp.x.xxx" of this reply for copying, and its "transfer" word for complaints.
        r.reply = "Silahkan transfer " + rp(t.uniqueAmount) + " ke salah satu rekening kami hari ini. Angka unik "
                + (t.uniqueAmount - amount) + " hanya berlaku hari ini untuk deposit " + rp(amount) + ".";
        return true;
    }

    private boolean activePeriod(Account a, Rec r, long price) {
        r.productType = 41;
        Period period = null;
        for (Period p : data.activePeriods) if (p.price == price) period = p;
        if (period == null) return fail(r, "GAGAL. Paket masa aktif " + rp(price) + " tidak ada");
        if (a.balance < price) {
            return fail(r, "GAGAL. Saldo tidak cukup untuk masa aktif " + rp(price) + ". Saldo=" + dots(a.balance));
        }
        a.balance -= price;
        String[] from = (a.activePeriod.compareTo(now("yyyy-MM-dd")) > 0 ? a.activePeriod : now("yyyy-MM-dd")).split("-");
        Calendar c = Calendar.getInstance(JAKARTA);
        c.set(Integer.parseInt(from[0]), Integer.parseInt(from[1]) - 1, Integer.parseInt(from[2]) + period.activePeriod);
        a.activePeriod = format("yyyy-MM-dd").format(c.getTime());
        // MyShopActivity shows the balance after "=" in the reply and the period after ":" in additional.
        r.reply = "SUCCESS. Masa aktif bertambah " + period.activePeriod + " hari. Saldo=" + dots(a.balance);
        r.additional = "Masa aktif sampai: " + a.activePeriod;
        return true;
    }

    private boolean checkBill(Rec r, String code, String dest) {
        Product p = product(code);
        r.additional = "GAGAL";
        if (p == null || !isBill(p)) return fail(r, "GAGAL. Produk tagihan " + code + " tidak dikenal");
        r.productType = p.productType;
        Bill b = bill(p.itemCode, dest);
        if (b == null) return fail(r, "GAGAL. Tagihan " + dest + " tidak ditemukan");
        if (b.paid) return fail(r, "GAGAL. Tagihan " + dest + " sudah lunas");
        r.reply = "SUCCESS. Cek tagihan " + p.itemName + " " + dest;
        r.additional = "NAMA:" + b.name + "/PERIODE:" + b.period + "/TAGIHAN:" + rp(b.amount) + "/ADMIN:" + rp(p.buyPrice)
                + "/TOTAL:" + rp(b.amount + p.buyPrice);
        return true;
    }

    private boolean saleOrPayment(Account a, Rec r, String code, String dest, int idRecvCheckBill, int proposedPrice) {
        Product p = product(code);
        if (p == null || p.status != 1) return fail(r, "GAGAL. Produk " + code + (p == null ? " tidak dikenal" : " sedang gangguan"));
        r.productType = p.productType;
        if (isBill(p)) return payBill(a, r, p, dest, idRecvCheckBill);
        List<String> prefixes = data.prefixes.get(p.itemCode.substring(0, Math.max(0, p.itemCode.indexOf('-'))).toUpperCase());
        boolean numberOk = dest.matches("[0-9]{4,25}");
        if (numberOk && prefixes != null) {
            numberOk = dest.length() >= 10 && dest.length() <= 14;
            boolean prefixOk = false;
            for (String s : prefixes) prefixOk |= dest.startsWith(s);
            numberOk &= prefixOk;
        }
        if (!numberOk) return fail(r, "GAGAL. Nomor tujuan " + dest + " salah untuk " + p.itemCode);
        if (proposedPrice > 0 && p.buyPrice > proposedPrice) {
            return fail(r, "GAGAL. Harga " + p.itemCode + " berubah menjadi " + rp(p.buyPrice));
        }
        if (a.balance < p.buyPrice) {
            return fail(r, "GAGAL. Saldo tidak cukup untuk " + p.itemCode + " seharga " + rp(p.buyPrice) + ". Saldo=" + dots(a.balance));
        }
        a.balance -= p.buyPrice;
        r.buyPrice = p.buyPrice;
        r.reply = "SUCCESS. " + p.itemName + " ke " + dest + " berhasil. Saldo=" + dots(a.balance);
        if (p.productType == 3) {
            String token = digits(20);
            r.additional = "SN/Token:" + token.replaceAll("(\\d{4})(?!$)", "$1-");
        } else {
            r.additional = "SN:" + serial();
        }
        return true;
    }

    private boolean payBill(Account a, Rec r, Product p, String dest, int idRecvCheckBill) {
        Rec check = null;
        for (Rec c : state.records) if (c.idRecv == idRecvCheckBill && c.email.equals(a.user)) check = c;
        if (check == null || !check.reply.startsWith("SUCCESS") || !check.message.equalsIgnoreCase("TAG-" + p.itemCode + "." + dest)) {
            return fail(r, "GAGAL. Cek tagihan " + p.itemCode + " " + dest + " dulu");
        }
        Bill b = bill(p.itemCode, dest);
        if (b == null) return fail(r, "GAGAL. Tagihan " + dest + " tidak ditemukan");
        if (b.paid) return fail(r, "GAGAL. Tagihan " + dest + " sudah lunas");
        long total = b.amount + p.buyPrice;
        if (a.balance < total) return fail(r, "GAGAL. Saldo tidak cukup untuk tagihan " + rp(total) + ". Saldo=" + dots(a.balance));
        a.balance -= total;
        b.paid = true;
        b.paidIdRecv = r.idRecv;
        r.buyPrice = (int) total;
        r.reply = "SUCCESS. Pembayaran " + p.itemName + " " + dest + " berhasil. Saldo=" + dots(a.balance);
        // PaymentConfirmActivity reads the sell price from the 4th "/" field (type 4) or from "TTAG:<amount> " (others).
        if (p.productType == 4) {
            r.additional = "SN:" + serial() + "/" + b.name + "/" + b.period + "/Rp. " + total;
        } else {
            r.additional = "SN:" + serial() + " TTAG:" + dots(total) + " NAMA:" + b.name + " PERIODE:" + b.period;
        }
        return true;
    }

    private static boolean fail(Rec r, String reply) {
        r.reply = reply;
        return false;
    }

    private Product product(String code) {
        for (Product p : data.products) if (p.itemCode.equalsIgnoreCase(code)) return p;
        return null;
    }

    /** The bill products, as ItemProvider's item_payment and item_pdam queries pick them. */
    private static boolean isBill(Product p) {
        return p.productType == 4 || p.productType == 30 || p.productType == 37 || p.productType == 39;
    }

    private Bill bill(String code, String dest) {
        Bill found = null;
        for (Bill b : state.bills) {
            if (b.code.equalsIgnoreCase(code) && b.dest.equals(dest) && (found == null || found.paid)) found = b;
        }
        return found;
    }

    // ---- shop profile ----
    private Object getShopDetail(Map<String, String> q) {
        Account a = account(q.get("jwt"), q.get("fcmId"));
        if (a == null) return map("status", 0, "message", LOGIN);
        if (a.shop != null) return a.shop;
        return map("status", 1, "message", "Toko belum terdaftar", "idUser", a.idUser, "isShown", 1,
                "latitude", 0.0, "longitude", 0.0);
    }

    private Object updateShopDetail(JsonObject profile) {
        Account a = account(str(profile, "jwt"), str(profile, "fcmid"));
        if (a == null) return map("idRecv", 0, "status", 0, "message", LOGIN);
        if (str(profile, "shopName").trim().isEmpty() || str(profile, "shopAddress").trim().isEmpty()) {
            return map("idRecv", 0, "status", 0, "message", "Nama dan alamat toko harus diisi");
        }
        int idShop = a.shop == null ? a.idUser : a.shop.get("idShopDetail").getAsInt();
        profile.remove("jwt");
        profile.remove("fcmid");
        profile.addProperty("idShopDetail", idShop);
        profile.addProperty("idUser", a.idUser);
        profile.addProperty("status", 1);
        profile.addProperty("message", "OK");
        profile.addProperty("lastUpdate", now("yyyy-MM-dd HH:mm:ss"));
        a.shop = profile;
        return map("idRecv", idShop, "status", 1, "message", "Data toko tersimpan");
    }

    // ---- backup upload ----
    private Object uploadBackup(String contentType, byte[] body) {
        Map<String, String> fields = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        parseMultipart(contentType, body, fields, files);
        Account a = account(fields.get("jwt"), null);
        if (a == null) return map("status", 0, "message", LOGIN);
        if (files.isEmpty()) return map("status", 0, "message", "File backup tidak ada");
        String fileName = files.keySet().iterator().next();
        File f = new File(folder, "backup/" + safe(a.user) + "/" + now("yyyyMMdd-HHmmss") + "-" + safe(fileName));
        try {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), files.get(fileName));
        } catch (IOException e) {
            return map("status", 0, "message", "Gagal menyimpan backup: " + e.getMessage());
        }
        state.backups.add(map("user", a.user, "fields", fields, "file", f.getPath(), "size", f.length(), "date", now("yyyy-MM-dd HH:mm:ss")));
        return map("status", 1, "message", "Backup tersimpan (" + f.length() + " byte)");
    }

    /** Splits a multipart/form-data body into text fields by name and file parts (those with a filename) by filename. */
    private static void parseMultipart(String contentType, byte[] body, Map<String, String> fields, Map<String, byte[]> files) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) return;
        String boundary = contentType.substring(at + 9).split(";")[0].replace("\"", "").trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            int headEnd = indexOf(body, blank, start);
            int end = headEnd < 0 ? -1 : indexOf(body, next, headEnd + 4);
            if (end < 0) break;
            String head = utf8(Arrays.copyOfRange(body, start, headEnd));
            String name = headerValue(head, "name"), filename = headerValue(head, "filename");
            byte[] value = Arrays.copyOfRange(body, headEnd + 4, end);
            if (filename != null) files.put(filename, value);
            else if (name != null) fields.put(name, utf8(value));
            pos = end + 2;
        }
    }

    private static String headerValue(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- product pictures (/apps/selada) ----
    private Object getPicture(Map<String, String> q, String host) {
        String user = q.get("email"), itemCode = q.get("itemCode");
        List<Map<String, Object>> list = new ArrayList<>();
        for (Picture p : state.pictures) {
            if (p.user.equals(user) && p.itemCode.equals(itemCode)) {
                list.add(map("numPicture", p.numPicture, "imageProductFilePath", "http://" + host + "/apps/selada/images/" + p.file));
            }
        }
        list.sort((x, y) -> Integer.compare((Integer) x.get("numPicture"), (Integer) y.get("numPicture")));
        return map("status", 1, "message", list.isEmpty() ? "Belum ada gambar" : "OK", "productPictures", list);
    }

    private Object uploadImage(JsonObject image) {
        Account a = account(str(image, "jwt"), null);
        String itemCode = str(image, "itemCode"), base64 = str(image, "imageBase64");
        if (a == null) return map("idRecv", 0, "status", 0, "message", LOGIN);
        if (itemCode.isEmpty() || base64.isEmpty()) return map("idRecv", 0, "status", 0, "message", "Kode barang atau gambar kosong");
        int num = toInt(str(image, "numPicture"));
        if (num <= 0) {
            for (Picture p : state.pictures) if (p.user.equals(a.user) && p.itemCode.equals(itemCode)) num = Math.max(num, p.numPicture);
            num++;
        }
        removePicture(a.user, itemCode, num);
        Picture p = new Picture();
        p.user = a.user;
        p.itemCode = itemCode;
        p.numPicture = num;
        p.file = safe(a.user) + "_" + safe(itemCode) + "_" + num + "_" + System.currentTimeMillis() + ".jpg";
        try {
            File dir = new File(folder, "images");
            dir.mkdirs();
            Files.write(new File(dir, p.file).toPath(), Base64.getMimeDecoder().decode(base64));
        } catch (IOException | IllegalArgumentException e) {
            return map("idRecv", 0, "status", 0, "message", "Gagal menyimpan gambar: " + e.getMessage());
        }
        state.pictures.add(p);
        return map("idRecv", num, "status", 1, "message", "Gambar " + num + " tersimpan");
    }

    private Object deleteImage(Map<String, String> q) {
        Account a = account(q.get("jwt"), null);
        if (a == null) return map("idRecv", 0, "status", 0, "message", LOGIN);
        int num = toInt(q.get("numPicture"));
        if (removePicture(a.user, q.get("itemCode"), num)) return map("idRecv", num, "status", 1, "message", "Gambar " + num + " dihapus");
        return map("idRecv", 0, "status", 0, "message", "Gambar tidak ditemukan");
    }

    private boolean removePicture(String user, String itemCode, int num) {
        for (Picture p : state.pictures) {
            if (p.user.equals(user) && p.itemCode.equals(itemCode) && p.numPicture == num) {
                new File(folder, "images/" + p.file).delete();
                state.pictures.remove(p);
                return true;
            }
        }
        return false;
    }

    private void serveImage(HttpExchange ex, String name) throws IOException {
        File f = new File(folder, "images/" + name);
        if (name.matches("[A-Za-z0-9._-]+") && f.isFile()) send(ex, 200, "image/jpeg", Files.readAllBytes(f.toPath()));
        else send(ex, 404, "text/plain", utf8("not found"));
    }

    // ---- helpers ----
    private void save() throws IOException {
        File tmp = new File(folder, "state.json.tmp");
        Files.write(tmp.toPath(), utf8(gson.toJson(state)));
        Files.move(tmp.toPath(), new File(folder, "state.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static String str(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? "" : o.get(key).getAsString();
    }

    private static String stripTag(String code) { return code != null && code.toUpperCase().startsWith("TAG-") ? code.substring(4) : code; }

    private static long toLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static int toInt(String s) { return (int) toLong(s); }

    private static String safe(String s) { return s == null ? "file" : s.replaceAll("[^A-Za-z0-9._-]", "_"); }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(JAKARTA);
        return f;
    }

    private static String now(String pattern) { return format(pattern).format(new Date()); }

    /** 127500 as "127.500", and rp(127500) as "Rp.127.500", as the app's replies write amounts. */
    private static String dots(long amount) { return String.format(Locale.GERMANY, "%,d", amount); }

    private static String rp(long amount) { return "Rp." + dots(amount); }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(i == 0 ? 1 + random.nextInt(9) : random.nextInt(10));
        return sb.toString();
    }

    private String serial() { return now("yyMMddHHmmss") + digits(4); }

    private static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    private static String utf8(byte[] b) { return new String(b, StandardCharsets.UTF_8); }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
