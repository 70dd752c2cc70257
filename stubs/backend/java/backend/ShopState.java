// Stand-in for the app's PHP backend: its in-memory state and the answer of every script.
package backend;

import static backend.Json.obj;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Users, open carts, submitted orders, repair details and uploads, all in memory. Every answer is
 * computed from this state and the request; {@link #call} is synchronized, so one request changes
 * the state at a time. Ids are strings of numbers; times are "yyyy-MM-dd HH:mm:ss".
 */
final class ShopState {

    static final String MEDIA_URL = "http://media.example/production/";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static final class Category { String id, name, image; boolean repair; }

    /** A sub-category; it is the purchasable product (BUY_PRODUCT sends its id as sub_cat_id). */
    static final class Product { String id, catId, name, icon, type; }

    static final class User {
        String id, email;
        String name = "", detailsEmail = "", mobile = "", pic = "";
        boolean detailsSaved;
        String openOrderId; // null while the user has no open cart
    }

    static final class Upload { String id, name, time; }

    static final class Item { String name, time; }

    /** One cart row: type "1" a repair of a category, type "2" a purchase of a product. */
    static final class Row {
        String id, type, userId, orderId, catId, subCatId, proName, proImage;
        String quantity = "1", latitude = "", longitude = "", addTime;
        boolean submitted;
        String orderStatus = "1", submitTime = "", completeTime = "";
        String description = "", other = "", serialNo = "";
        List<Item> items = new ArrayList<>();
        final List<Upload> images = new ArrayList<>();
        final List<Upload> videos = new ArrayList<>();
    }

    private final Map<String, Category> categories = new LinkedHashMap<>();
    private final Map<String, Product> products = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Row> rows = new LinkedHashMap<>();
    private final Map<String, byte[]> media = new ConcurrentHashMap<>();
    private int nextUser = 1, nextRow = 1, nextOrder = 1001, nextUpload = 1;

    ShopState(File seed, File mediaDir) throws IOException {
        if (!seed.isFile()) {
            throw new IOException("seed file not found: " + seed.getAbsolutePath() + " (set backend.seed)");
        }
        List<String> images = new ArrayList<>();
        int n = 0;
        for (String line : Files.readAllLines(seed.toPath(), StandardCharsets.UTF_8)) {
            n++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            if (f[0].equals("category") && f.length == 5) {
                Category c = new Category();
                c.id = f[1]; c.name = f[2]; c.image = f[3];
                c.repair = f[4].equalsIgnoreCase("repair");
                categories.put(c.id, c);
                images.add(c.image);
            } else if (f[0].equals("sub") && f.length == 6) {
                Product p = new Product();
                p.id = f[1]; p.catId = f[2]; p.name = f[3]; p.icon = f[4]; p.type = f[5];
                products.put(p.id, p);
                images.add(p.icon);
            } else {
                throw new IOException(seed + ":" + n + ": bad seed line: " + line);
            }
        }
        for (String image : images) {
            File file = new File(mediaDir, image);
            if (file.isFile()) {
                media.put(image, Files.readAllBytes(file.toPath()));
            } else {
                System.err.println("[backend] seed image missing: " + file.getAbsolutePath());
            }
        }
    }

    byte[] media(String name) {
        return media.get(name);
    }

    /** The answer of script (its name without ".php"), or null for an unknown script. */
    synchronized Map<String, Object> call(String script, ShopBackend.Request r) {
        switch (script) {
            case "register_user": return register(r);
            case "check_user": return checkUser(r);
            case "save_details": return saveDetails(r);
            case "get_user_detail": return getDetails(r);
            case "upload_profile_pic": return uploadProfilePic(r);
            case "get_category_list": return categoryList();
            case "get_sub_category_list": return subCategoryList(r);
            case "get_search_list": return searchList();
            case "add_to_cart_update1": return addToCart(r);
            case "get_cart_details": return cartDetail(r);
            case "update_qty": return updateQty(r);
            case "delete_cart_product": return deleteCartRow(r);
            case "submit_order_user": return submitOrder(r);
            case "get_order_history_user": return orderHistory(r);
            case "get_cart_count_user": return cartCount(r);
            case "add_other_item_repair": return addOtherItem(r);
            case "update_cart": return updateCart(r);
            case "get_other_item": return getOtherItem(r);
            case "add_repair_product_image": return addUpload(r, false);
            case "add_repair_product_video": return addUpload(r, true);
            case "get_uploaded_image": return uploads(r, false);
            case "get_uploaded_video": return uploads(r, true);
            case "delete_image": return deleteUpload(r, false);
            case "delete_video": return deleteUpload(r, true);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- helpers

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    private static Map<String, Object> status(String s) {
        return obj("status", s);
    }

    private User user(ShopBackend.Request r) {
        return users.get(r.p("user_id"));
    }

    private User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    private List<Row> openRows(User u) {
        List<Row> list = new ArrayList<>();
        for (Row row : rows.values()) {
            if (!row.submitted && row.userId.equals(u.id)) list.add(row);
        }
        return list;
    }

    /** The row named by row_id; user_id, order_id and cat_id, when sent, must match it. */
    private Row rowFor(ShopBackend.Request r) {
        Row row = rows.get(r.p("row_id"));
        if (row == null) return null;
        if (!r.p("user_id").isEmpty() && !r.p("user_id").equals(row.userId)) return null;
        if (!r.p("order_id").isEmpty() && !r.p("order_id").equals(row.orderId)) return null;
        if (!r.p("cat_id").isEmpty() && !r.p("cat_id").equals(row.catId)) return null;
        return row;
    }

    /** The open cart row named by id, for its owner user_id; order_id and type, when sent, must match. */
    private Row openRowFor(ShopBackend.Request r) {
        User u = user(r);
        Row row = rows.get(r.p("id"));
        if (u == null || row == null || row.submitted || !row.userId.equals(u.id)) return null;
        if (!r.p("order_id").isEmpty() && !r.p("order_id").equals(row.orderId)) return null;
        if (!r.p("type").isEmpty() && !r.p("type").equals(row.type)) return null;
        return row;
    }

    private static Map<String, Object> rowJson(Row row) {
        Map<String, Object> m = obj("id", row.id, "type", row.type, "user_id", row.userId, "order_id", row.orderId,
                "cat_id", row.catId, "sub_cat_id", row.subCatId, "pro_name", row.proName, "pro_image", row.proImage,
                "quantity", row.quantity, "latitude", row.latitude, "longitude", row.longitude,
                "order_add_time", row.addTime);
        if (row.submitted) {
            m.put("order_status", row.orderStatus);
            m.put("order_submit_time", row.submitTime);
            m.put("order_complete_time", row.completeTime);
        }
        return m;
    }

    private void dropUploads(Row row) {
        for (Upload u : row.images) media.remove(u.name);
        for (Upload u : row.videos) media.remove(u.name);
    }

    // ---------------------------------------------------------------- users and profile

    private Map<String, Object> register(ShopBackend.Request r) {
        String email = r.p("email");
        if (email.isEmpty()) return status("0");
        if (userByEmail(email) != null) return status("already registered");
        User u = new User();
        u.id = String.valueOf(nextUser++);
        u.email = email;
        users.put(u.id, u);
        return obj("status", "1", "user_id", u.id, "email", u.email);
    }

    private Map<String, Object> checkUser(ShopBackend.Request r) {
        String email = r.p("email");
        User u = email.isEmpty() ? null : userByEmail(email);
        if (u == null) return status("0");
        return obj("status", "1", "user_id", u.id, "email", u.email, "name", u.name);
    }

    private Map<String, Object> saveDetails(ShopBackend.Request r) {
        User u = user(r);
        if (u == null) return obj("save", "0");
        String result = u.detailsSaved ? "update" : "new";
        u.name = r.p("name");
        u.detailsEmail = r.p("email");
        u.mobile = r.p("mobile_no");
        u.detailsSaved = true;
        return obj("save", result, "user_id", u.id);
    }

    private Map<String, Object> getDetails(ShopBackend.Request r) {
        User u = user(r);
        if (u == null || !u.detailsSaved) return obj("available", "0");
        return obj("available", "1", "user_id", u.id, "name", u.name, "email", u.detailsEmail,
                "mobile_no", u.mobile, "profile_pic", MEDIA_URL + u.pic);
    }

    private Map<String, Object> uploadProfilePic(ShopBackend.Request r) {
        User u = user(r);
        String text = r.params.get("image");
        if (u == null || text == null) return obj("save", "0");
        // Base64.DEFAULT wraps lines; a '+' sent unencoded arrives as a space.
        text = text.replace(' ', '+').replaceAll("[\\r\\n\\t]", "");
        byte[] data;
        try {
            data = Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return obj("save", "0");
        }
        if (data.length == 0) return obj("save", "0");
        boolean png = data.length > 3 && data[0] == (byte) 0x89 && data[1] == 'P' && data[2] == 'N';
        String name = "prof_" + u.id + "_" + (nextUpload++) + (png ? ".png" : ".jpg");
        if (!u.pic.isEmpty()) media.remove(u.pic);
        media.put(name, data);
        u.pic = name;
        return obj("save", "1", "profile_pic", MEDIA_URL + name);
    }

    // ---------------------------------------------------------------- catalogue

    private Map<String, Object> categoryList() {
        List<Object> data = new ArrayList<>();
        for (Category c : categories.values()) {
            data.add(obj("id", c.id, "category_name", c.name, "cat_image", c.image));
        }
        return obj("status", "1", "data", data);
    }

    private Map<String, Object> subCategoryList(ShopBackend.Request r) {
        Category c = categories.get(r.p("cat_id"));
        List<Object> result = new ArrayList<>();
        if (c == null) return obj("status", "0", "parent_name", "", "parent_image", "", "result", result);
        for (Product p : products.values()) {
            if (p.catId.equals(c.id)) {
                result.add(obj("id", p.id, "sub_cat_name", p.name, "sub_cat_icon", MEDIA_URL + p.icon,
                        "cat_id", p.catId, "type", p.type));
            }
        }
        return obj("status", "1", "parent_name", c.name, "parent_image", MEDIA_URL + c.image, "result", result);
    }

    private Map<String, Object> searchList() {
        List<Object> data = new ArrayList<>();
        for (Category c : categories.values()) {
            if (c.repair) {
                data.add(obj("id", c.id, "type", "0", "cat_id", c.id, "cat_name", c.name,
                        "cat_image", MEDIA_URL + c.image));
            }
        }
        for (Product p : products.values()) {
            data.add(obj("id", p.id, "type", "1", "cat_id", p.catId, "product_name", p.name,
                    "product_image", MEDIA_URL + p.icon));
        }
        return obj("status", "1", "data", data);
    }

    // ---------------------------------------------------------------- cart and orders

    private Map<String, Object> addToCart(ShopBackend.Request r) {
        User u = user(r);
        if (u == null) return status("0");
        String type = r.p("type");
        Row row = new Row();
        row.type = type;
        if (type.equals("1")) {
            Category c = categories.get(r.p("cat_id"));
            if (c == null) return status("0");
            row.catId = c.id;
            row.subCatId = "0";
            row.proName = c.name;
            row.proImage = MEDIA_URL + c.image;
        } else if (type.equals("2")) {
            Product p = products.get(r.p("sub_cat_id"));
            if (p == null) return status("0");
            row.catId = p.catId;
            row.subCatId = p.id;
            row.proName = p.name;
            row.proImage = MEDIA_URL + p.icon;
        } else {
            return status("0");
        }
        for (Row old : openRows(u)) {
            if (old.type.equals(type) && (type.equals("1") ? old.catId.equals(row.catId) : old.subCatId.equals(row.subCatId))) {
                return obj("status", "already added", "id", old.id, "order_id", old.orderId);
            }
        }
        if (u.openOrderId == null) u.openOrderId = String.valueOf(nextOrder++);
        row.id = String.valueOf(nextRow++);
        row.userId = u.id;
        row.orderId = u.openOrderId;
        row.latitude = r.p("latitude");
        row.longitude = r.p("longitude");
        row.addTime = now();
        rows.put(row.id, row);
        return obj("status", "1", "id", row.id, "order_id", row.orderId);
    }

    private Map<String, Object> cartDetail(ShopBackend.Request r) {
        User u = user(r);
        List<Object> data = new ArrayList<>();
        if (u != null) {
            for (Row row : openRows(u)) data.add(rowJson(row));
        }
        return obj("status", data.isEmpty() ? "0" : "1", "data", data);
    }

    private Map<String, Object> updateQty(ShopBackend.Request r) {
        Row row = openRowFor(r);
        if (row == null) return status("0");
        int qty;
        try {
            qty = Integer.parseInt(r.p("quantity"));
        } catch (NumberFormatException e) {
            return status("0");
        }
        if (qty < 1) return status("0");
        row.quantity = String.valueOf(qty);
        return obj("status", "1", "id", row.id, "quantity", row.quantity);
    }

    private Map<String, Object> deleteCartRow(ShopBackend.Request r) {
        Row row = openRowFor(r);
        if (row == null) return status("0");
        rows.remove(row.id);
        dropUploads(row);
        User u = users.get(row.userId);
        if (openRows(u).isEmpty()) u.openOrderId = null;
        return status("1");
    }

    private Map<String, Object> submitOrder(ShopBackend.Request r) {
        User u = user(r);
        if (u == null) return status("0");
        List<Row> open = openRows(u);
        if (open.isEmpty()) return obj("status", "0", "name", u.name);
        String time = now();
        for (Row row : open) {
            row.submitted = true;
            row.orderStatus = "1";
            row.submitTime = time;
            if (row.latitude.isEmpty()) row.latitude = r.p("latitude");
            if (row.longitude.isEmpty()) row.longitude = r.p("longitude");
        }
        String orderId = u.openOrderId;
        u.openOrderId = null;
        return obj("status", "1", "name", u.name, "order_id", orderId);
    }

    private Map<String, Object> orderHistory(ShopBackend.Request r) {
        User u = user(r);
        List<Object> data = new ArrayList<>();
        if (u != null) {
            for (Row row : rows.values()) {
                if (row.submitted && row.userId.equals(u.id)) data.add(rowJson(row));
            }
        }
        return obj("status", data.isEmpty() ? "0" : "1", "data", data);
    }

    private Map<String, Object> cartCount(ShopBackend.Request r) {
        User u = user(r);
        return obj("status", u == null ? "0" : "1", "cart_item", String.valueOf(u == null ? 0 : openRows(u).size()));
    }

    // ---------------------------------------------------------------- repair details

    private Map<String, Object> addOtherItem(ShopBackend.Request r) {
        User u = user(r);
        if (u == null) return status("0");
        for (Row row : rows.values()) {
            if (row.type.equals("1") && row.userId.equals(u.id) && row.orderId.equals(r.p("order_id"))
                    && row.catId.equals(r.p("cat_id"))) {
                row.serialNo = r.p("serial_no");
                row.other = r.p("other");
                row.description = r.p("description");
                return obj("status", "1", "row_id", row.id);
            }
        }
        return status("0");
    }

    private static final Pattern ITEM_KEY = Pattern.compile("item_name\\[(\\d*)\\]");

    private Map<String, Object> updateCart(ShopBackend.Request r) {
        Row row = rowFor(r);
        if (row == null || user(r) == null) return status("0");
        TreeMap<Integer, String> ordered = new TreeMap<>();
        int unnumbered = 1_000_000;
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            Matcher m = ITEM_KEY.matcher(e.getKey());
            if (m.matches() && !e.getValue().trim().isEmpty()) {
                ordered.put(m.group(1).isEmpty() ? unnumbered++ : Integer.parseInt(m.group(1)), e.getValue().trim());
            }
        }
        String time = now();
        List<Item> items = new ArrayList<>();
        for (String name : ordered.values()) {
            Item it = new Item();
            it.name = name; it.time = time;
            items.add(it);
        }
        row.items = items;
        return obj("status", "1", "row_id", row.id, "items", String.valueOf(items.size()));
    }

    private Map<String, Object> getOtherItem(ShopBackend.Request r) {
        Row row = rowFor(r);
        if (row == null) return status("0");
        List<Object> data = new ArrayList<>();
        for (Item it : row.items) data.add(obj("item_name", it.name, "time", it.time, "update_time", it.time));
        return obj("status", "1", "description", row.description, "other", row.other, "serial_no", row.serialNo,
                "data", data);
    }

    // ---------------------------------------------------------------- uploads

    private Map<String, Object> addUpload(ShopBackend.Request r, boolean video) {
        Row row = rowFor(r);
        if (row == null || r.fileData == null) return status("0");
        String ext = "";
        String fileName = r.fileName == null ? "" : r.fileName;
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) ext = fileName.substring(dot + 1).toLowerCase();
        if (!ext.matches("[a-z0-9]{1,5}")) {
            String t = r.fileType == null ? "" : r.fileType.toLowerCase();
            ext = t.contains("png") ? "png" : t.contains("gif") ? "gif" : t.contains("3gp") ? "3gp"
                    : t.contains("webm") ? "webm" : video ? "mp4" : "jpg";
        }
        Upload up = new Upload();
        up.id = String.valueOf(nextUpload++);
        up.name = (video ? "vid_" : "img_") + up.id + "." + ext;
        up.time = now();
        media.put(up.name, r.fileData);
        (video ? row.videos : row.images).add(up);
        return obj("status", "1", video ? "video" : "image", up.name, "id", up.id);
    }

    private Map<String, Object> uploads(ShopBackend.Request r, boolean video) {
        Row row = rowFor(r);
        List<Object> data = new ArrayList<>();
        if (row != null) {
            for (Upload up : video ? row.videos : row.images) {
                data.add(obj("id", up.id, "row_id", row.id, "order_id", row.orderId, "cat_id", row.catId,
                        video ? "video" : "image", up.name, "time", up.time));
            }
        }
        return obj("status", data.isEmpty() ? "0" : "1", "data", data);
    }

    private Map<String, Object> deleteUpload(ShopBackend.Request r, boolean video) {
        Row row = rowFor(r);
        String name = r.p(video ? "video" : "image");
        name = name.substring(name.lastIndexOf('/') + 1); // a full media URL names the same file
        if (row == null || name.isEmpty()) return status("0");
        for (Iterator<Upload> it = (video ? row.videos : row.images).iterator(); it.hasNext(); ) {
            Upload up = it.next();
            if (up.name.equals(name)) {
                it.remove();
                media.remove(up.name);
                return status("1");
            }
        }
        return status("0");
    }
}
