/*
 * Stand-in for the store server's endpoints: one answer per path the app calls (accounts,
 * devices, catalogue, purchases, downloads), each computed from the Store and the request. The
 * app reads several answers as raw text ("token" = logged in, "OK" = registered, "error",
 * "message", "CB_0011", ...), so a text that means failure never holds the success word.
 */
package com.norvetro.classbook.stubserver;

import com.norvetro.classbook.stubserver.StubServer.Req;
import com.norvetro.classbook.stubserver.Store.Account;
import com.norvetro.classbook.stubserver.Store.Banner;
import com.norvetro.classbook.stubserver.Store.Category;
import com.norvetro.classbook.stubserver.Store.Device;
import com.norvetro.classbook.stubserver.Store.Media;
import com.norvetro.classbook.stubserver.Store.Named;
import com.norvetro.classbook.stubserver.Store.Product;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static com.norvetro.classbook.stubserver.Store.map;

final class Api {
	static final String EXPIRED = "Phiên đăng nhập đã hết hạn, vui lòng đăng nhập lại";
	static final String NO_FUND = "Tài khoản của bạn không đủ tiền để mua sản phẩm này";

	private Api() {
	}

	static Object answer(Req r) throws Exception {
		Store s = StubServer.store;
		switch (r.key) {
			// accounts
			case "cbs/users/authentication.json": {
				Account a = s.account(r.p("username"));
				if (a == null || a.password == null || !a.password.equals(r.p("password"))) {
					return map("error", "Sai tên đăng nhập hoặc mật khẩu");
				}
				return session(s, a);
			}
			case "cbs20/users/authentication_fb.json":
				return social(s, r.p("access_token"), "fb:", "facebook", r.p("email"));
			case "cbs20/users/authentication_gg.json":
				return social(s, r.p("access_token"), "gg:", "google", r.p("email"));
			case "cbs/users/register.json":
				return register(s, r);
			case "cbs/users/select.json": {
				Account a = s.user(r.arg(1));
				if (a == null || !a.email.equalsIgnoreCase(r.arg(0))) {
					return map("code", "CB_0011", "error", EXPIRED);
				}
				return map("items", info(s, a));
			}
			case "cbs/users/update.json": {
				Account a = s.user(r.p("user_token"));
				if (a == null || !a.email.equalsIgnoreCase(r.p("username"))) {
					return map("error", EXPIRED);
				}
				a.lastName = r.p("lastName").trim();
				a.firstName = lastWord(a.lastName);
				a.address = r.p("address");
				a.phone = r.p("phoneNumber");
				return map("item", info(s, a));
			}
			case "cbs/users/changepwd.json": {
				Account a = s.user(r.p("user_token"));
				if (a == null || !a.email.equalsIgnoreCase(r.p("username"))) {
					return map("error", EXPIRED);
				}
				if (!r.p("old").equals(a.password)) {
					return map("error", "Mật khẩu cũ không đúng");
				}
				if (r.p("new").length() < 6) {
					return map("error", "Mật khẩu mới cần ít nhất 6 ký tự");
				}
				a.password = r.p("new");
				return map("result", true);
			}
			case "cbs/users/reset_user_pwd.json": {
				Account a = s.account(r.arg(0));
				if (a == null || !"normal".equals(a.type)) {
					return map("error", "Email chưa được đăng ký");
				}
				a.password = String.format("%08d", new Random().nextInt(100000000));
				return map("result", true, "email", a.email);
			}
			// devices
			case "cbs/devices/is_device_register.json": {
				Account owner = s.deviceOwner(r.p("device_serial"));
				if (owner == null) {
					return map("code", "DEVICE_NOT_REGISTED");
				}
				return s.user(r.p("token")) == null ? map("code", "DEVICE_REGISTED")
						: map("code", "DEVICE_REGISTED_USER", "email", owner.email);
			}
			case "cbs/users/adddevice.json": {
				Account a = s.user(r.p("user_token"));
				Account owner = s.deviceOwner(r.p("device_serial"));
				if (a == null || !a.email.equalsIgnoreCase(r.p("username"))) {
					return map("error", EXPIRED);
				} else if (owner == a) {
					return map("code", "CB-0018");
				} else if (owner != null) {
					return map("error", "Thiết bị đã được đăng ký bởi tài khoản khác");
				} else if (a.devices.size() >= 5) {
					return map("error", "Tài khoản đã đăng ký tối đa 5 thiết bị");
				}
				Device d = new Device();
				d.serial = r.p("device_serial");
				d.name = r.p("device_name");
				a.devices.add(d);
				return map("result", true, "device_serial", d.serial);
			}
			case "cbs/users/delete_device.json": {
				Account a = s.user(r.p("user_token"));
				if (a == null || !a.email.equalsIgnoreCase(r.p("username"))) {
					return map("CB_0011", EXPIRED);
				}
				Device d = Store.device(a, r.p("device_serial"));
				if (d == null) {
					return map("error", "Thiết bị không thuộc tài khoản này");
				} else if (a.valid_time >= s.max_valid_device) {
					return map("error", "Tài khoản đã hết số lần thay đổi thiết bị");
				}
				a.devices.remove(d);
				a.valid_time++;
				return map("result", true);
			}
			case "cbs/devices/change_device_name.json": {
				Account a = s.user(r.p("token"));
				Device d = a == null ? null : Store.device(a, r.p("device_serial"));
				if (d == null || r.p("name").trim().isEmpty()) {
					return map("error", a == null ? EXPIRED : "Không đổi được tên thiết bị");
				}
				d.name = r.p("name").trim();
				return map("result", true);
			}
			case "cbs/gcm": {
				// api/register {regId, serial}, api/unregister {regId} (ServerUtilities)
				s.gcm.remove(r.p("regId"));
				if ("register".equals(r.arg(1))) {
					s.gcm.add(r.p("regId"));
				}
				return map("result", true, "registered", s.gcm.size());
			}
			// catalogue
			case "cbs/categories/get_tree.json": {
				List<Object> out = new ArrayList<>();
				for (Category c : s.categories) {
					out.add(category(c, "0"));
				}
				return map("categories", out);
			}
			case "cbs/subjects/get.json": {
				List<Object> out = new ArrayList<>();
				for (Named n : s.subjects) {
					out.add(map("id", n.id, "subject_name", n.name));
				}
				return map("items", out);
			}
			case "cbs/subjects/classes.json": {
				List<Object> out = new ArrayList<>();
				for (Named n : s.classes) {
					out.add(map("class_id", n.id, "class_name", n.name));
				}
				return map("items", out);
			}
			case "province.json":
				return map("provinces", places(s.provinces, "province_"));
			case "district.json": {
				Named p = s.named(s.provinces, r.arg(0));
				return map("districts", places(p == null ? new ArrayList<Named>() : p.districts, "district_"));
			}
			case "cbs/products/get.json":
				return map("items", items(s, r, s.inCategory(r.arg(0)), r.num(1, 0), r.num(2, 1000)));
			case "cbs/products/topnew.json":
			case "cbs/products/toppay.json": {
				List<Product> list = new ArrayList<>();
				for (Product p : s.products) {
					if (r.p("product_type").isEmpty() || r.p("product_type").equals(p.type)) {
						list.add(p);
					}
				}
				list.sort(r.key.endsWith("topnew.json") ? new Comparator<Product>() {
					@Override
					public int compare(Product a, Product b) {
						return b.time.compareTo(a.time);
					}
				} : new Comparator<Product>() {
					@Override
					public int compare(Product a, Product b) {
						return Integer.compare(-a.sold, -b.sold);
					}
				});
				return map("items", items(s, r, list, 0, r.num(0, 20)));
			}
			case "cbs/home_topic/get_published_topic.json": {
				List<Object> out = new ArrayList<>();
				for (Named t : s.topics) {
					out.add(map("id", t.id, "topic_name", t.name));
				}
				return map("topics", out);
			}
			case "cbs/home_topic/getinfo.json": {
				Named t = s.named(s.topics, r.p("id"));
				return map("items", t == null ? new ArrayList<>() : Collections.singletonList(map("id", t.id, "topic_name", t.name)));
			}
			case "cbs/home_topic_item/get.json": {
				Named t = s.named(s.topics, r.arg(0));
				return map("products", items(s, r, s.products(t == null ? new ArrayList<String>() : t.products), 0, 1000));
			}
			case "cbs20/banner/get.json": {
				List<Object> out = new ArrayList<>();
				for (Banner b : s.banners) {
					out.add(map("id", b.id, "title", b.title, "type", b.type, "data", b.data, "url", "banner" + b.id + ".png"));
				}
				return map("banners", out);
			}
			case "cbs/products/search_advance.json":
				return map("items", items(s, r, search(s, r), r.num(0, 0), r.num(1, 1000)));
			case "cbs/products/relation.json": {
				Product p = s.product(r.arg(0));
				return map("products", items(s, r, s.products(p == null ? new ArrayList<String>() : p.related), 0, 1000));
			}
			case "cbs20/product/auto_get_relation.json": {
				Product p = s.product(r.p("product_id"));
				List<Product> same = new ArrayList<>();
				for (Product o : p == null ? new ArrayList<Product>() : s.inCategory(p.category)) {
					if (o != p) {
						same.add(o);
					}
				}
				return map("products", items(s, r, same, 0, 10));
			}
			case "cbs20/product/getinfo.json":
			case "cbs/products/get_info_by_code.json": {
				Product p = s.product(r.arg(0));
				if (p == null) {
					return map("error", "Không tìm thấy sản phẩm");
				}
				Map<String, Object> m = s.item(p, r.host);
				if (r.key.endsWith("getinfo.json")) {
					m.put("creator_name", p.creators);
				}
				return map("product", m);
			}
			case "cbs20/product/get_list_media.json": {
				Product p = s.product(r.arg(0));
				List<Object> out = new ArrayList<>();
				for (Media m : p == null ? new ArrayList<Media>() : p.media) {
					out.add(map("title", m.title, "page", String.valueOf(m.page), "type", m.type));
				}
				return map("media", out);
			}
			case "cbs20/product/feature_image.json": {
				Product p = s.product(r.arg(0));
				List<Object> out = new ArrayList<>();
				for (int i = 1; p != null && i <= p.features; i++) {
					out.add("static/feature/" + p.code + "_" + i + ".png");
				}
				return map("images", out);
			}
			case "cbs20/download_preview/check_available.json": {
				Product p = s.product(r.arg(0));
				return map("result", p != null && p.preview > 0);
			}
			case "cbs20/product/get_product_class.json": {
				Product p = s.product(r.arg(0));
				return p == null || p.grade == null ? map("error", "Không có lớp") : map("product_class", Integer.parseInt(p.grade));
			}
			default:
				return Shop.answer(s, r);
		}
	}

	static Object session(Store s, Account a) {
		return map("token", s.login(a), "display", a.lastName.isEmpty() ? a.email : a.lastName, "username", a.email);
	}

	/** Facebook / Google: the stand-ins' token is prefix + Base64url(email:name); the account is made on first use. */
	private static Object social(Store s, String token, String prefix, String type, String email) {
		String[] who = null;
		try {
			String t = new String(Base64.getUrlDecoder().decode(token.substring(prefix.length())), StandardCharsets.UTF_8);
			who = token.startsWith(prefix) && t.indexOf(':') > 0 ? t.split(":", 2) : null;
		} catch (RuntimeException e) {
			// not a token of the stand-ins
		}
		if (who == null || (!email.isEmpty() && !email.equalsIgnoreCase(who[0]))) {
			return map("error", "Đăng nhập qua " + type + " không thành công");
		}
		String user = "google".equals(type) ? who[0] + ".gg" : who[0];
		Account a = s.account(user);
		if (a == null) {
			a = new Account();
			a.email = user;
			a.type = type;
			a.lastName = who[1];
			a.firstName = lastWord(who[1]);
			a.password = "google".equals(type) ? "clsb_gg" : null;
			s.accounts.add(a);
		}
		return session(s, a);
	}

	private static Object register(Store s, Req r) {
		String email = r.p("email").trim();
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || !email.equalsIgnoreCase(r.p("username").trim())) {
			return map("error", "Email không hợp lệ");
		} else if (s.account(email) != null) {
			return map("error", "Email này đã được đăng ký");
		} else if (r.p("password").length() < 6) {
			return map("error", "Mật khẩu cần ít nhất 6 ký tự");
		}
		Account a = new Account();
		a.email = email;
		a.password = r.p("password");
		a.lastName = r.p("lastName").trim();
		a.firstName = r.p("firstName").trim();
		a.phone = r.p("phoneNumber");
		a.address = r.p("address");
		a.district = r.p("district");
		s.accounts.add(a);
		return map("result", "OK", "username", email);
	}

	static Map<String, Object> info(Store s, Account a) {
		List<String> serials = new ArrayList<>(), names = new ArrayList<>();
		for (Device d : a.devices) {
			serials.add(d.serial);
			names.add(d.name);
		}
		int left = Math.max(0, s.max_valid_device - a.valid_time);
		return map("email", a.email, "firstName", a.firstName, "lastName", a.lastName, "address", a.address,
				"phoneNumber", a.phone, "district", a.district, "type_user", a.type, "fund", a.fund,
				"lastLoginTime", a.lastLogin, "devices", String.join("#", serials), "device_name", String.join("#", names),
				"valid_time", a.valid_time, "max_valid_device", s.max_valid_device,
				"valid_device_time_message", "Bạn còn <b>" + left + "</b> lần thay đổi thiết bị");
	}

	static String lastWord(String name) {
		String[] w = name.trim().split("\\s+");
		return w.length > 1 ? w[w.length - 1] : "";
	}

	/** The children of category "1" are the packages (bought as a whole). */
	private static Object category(Category c, String parent) {
		List<Object> children = new ArrayList<>();
		for (Category k : c.children) {
			children.add(category(k, c.id));
		}
		return map("category_id", c.id, "category_code", c.code, "category_name", c.name, "category_parent", parent,
				"enable_package", "1".equals(parent), "children", children);
	}

	private static List<Object> places(List<Named> list, String prefix) {
		List<Object> out = new ArrayList<>();
		for (Named n : list) {
			out.add(map(prefix + "id", n.id, prefix + "code", n.code, prefix + "name", n.name, prefix + "description", n.name));
		}
		return out;
	}

	static List<Object> items(Store s, Req r, List<Product> list, int offset, int limit) {
		List<Object> out = new ArrayList<>();
		for (int i = Math.max(0, offset); i < list.size() && out.size() < limit; i++) {
			out.add(s.item(list.get(i), r.host));
		}
		return out;
	}

	/** store_search (in title, code, authors; without marks), category_id (and below), subject_id, class_id. */
	private static List<Product> search(Store s, Req r) {
		String kw = Store.fold(r.p("store_search"));
		List<Product> in = r.p("category_id").isEmpty() ? s.products : s.inCategory(r.p("category_id"));
		List<Product> out = new ArrayList<>();
		for (Product p : in) {
			String text = Store.fold(p.title + " " + p.code + " " + String.join(" ", p.creators));
			if (text.contains(kw) && (r.p("subject_id").isEmpty() || r.p("subject_id").equals(p.subject))
					&& (r.p("class_id").isEmpty() || r.p("class_id").equals(p.grade))) {
				out.add(p);
			}
		}
		return out;
	}
}
