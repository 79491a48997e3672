/*
 * Stand-in for the store server's money, history and file endpoints. Purchases stay unpaid
 * (decision 5): a fund is never credited here, so buying anything with a price reports too little
 * fund, gift and payment codes credit nothing, and a paid product's files are refused. Free
 * products (price 0) and previews download.
 */
package com.norvetro.classbook.stubserver;

import com.norvetro.classbook.stubserver.StubServer.Reply;
import com.norvetro.classbook.stubserver.StubServer.Req;
import com.norvetro.classbook.stubserver.Store.Account;
import com.norvetro.classbook.stubserver.Store.Category;
import com.norvetro.classbook.stubserver.Store.Named;
import com.norvetro.classbook.stubserver.Store.Product;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.norvetro.classbook.stubserver.Api.EXPIRED;
import static com.norvetro.classbook.stubserver.Store.map;

final class Shop {
	private Shop() {
	}

	static Object answer(Store s, Req r) throws Exception {
		switch (r.key) {
			case "cbs20/users/check_valid_fund.json": {
				Account a = s.user(r.arg(0));
				if (a == null) {
					return map("result", false, "code", "TOKEN_INVALID");
				}
				boolean ok = a.fund >= Long.parseLong(r.arg(1).isEmpty() ? "0" : r.arg(1));
				return ok ? map("result", true) : map("result", false, "code", "FUND_INVALID");
			}
			case "cbs20/product/buy_product_divide.json": {
				// <code>/<channel>/<token>/<media>, or Exer/<code>/... for a quiz
				int i = "Exer".equals(r.arg(0)) ? 1 : 0;
				Product p = s.product((i == 1 ? "Exer" : "") + r.arg(i));
				Account a = s.user(r.arg(i + 2));
				if (a == null) {
					return map("error", EXPIRED, "code", "TOKEN_INVALID");
				} else if (p == null) {
					return map("error", "Không tìm thấy sản phẩm");
				}
				boolean media = p.book == null && "true".equals(r.arg(i + 3));
				if (!s.buy(a, media ? Store.mediaKey(p) : p.code)) {
					return map("error", Api.NO_FUND, "code", "FUND_INVALID");
				}
				return map("result", true, "fund", a.fund);
			}
			case "cbs20/product/check_buy_product.json":
			case "cbs20/product/check_buy_media.json":
			case "cbs20/product/check_buy_quiz.json": {
				Account a = s.user(r.arg(1));
				Product p = s.product(r.arg(0));
				if (a == null || p == null) {
					return map("result", false, "error", a == null ? "CB_0011" : "Không tìm thấy sản phẩm");
				}
				String key = r.key.contains("media") ? Store.mediaKey(p) : r.key.contains("quiz") ? "Exer" + p.code : p.code;
				return map("result", s.owns(a, key));
			}
			case "cbs20/package_product/check_price_package.json":
			case "cbs20/package_product/check_price_by_user.json":
			case "cbs20/package_product/user_buy_package.json":
				return pack(s, r);
			case "cbs20/gcv/verify_with_token.json":
				return code(s, s.user(r.arg(1)), r.arg(0), "CB_0012");
			case "cbs20/gcv/payment_code.json":
				return code(s, s.user(r.p("user_token")), r.p("code"), "CB_0012");
			case "cbs20/product/check_samsung_promotion.json": {
				Account a = s.user(r.arg(1));
				return map("result", s.promotion && a != null && !a.usedCode);
			}
			case "cbs20/product/get_category_gift.json": {
				List<Object> out = new ArrayList<>();
				for (Named g : s.gift_categories) {
					out.add(map("id", g.id, "category_name", g.name, "category_code", g.code));
				}
				return map("categories", out, "max_gift", s.max_gift);
			}
			case "cbs20/product/get_gift_by_category.json": {
				Account a = s.user(r.arg(1));
				Named g = s.named(s.gift_categories, r.arg(0));
				if (a == null || g == null) {
					return map("error", a == null ? "CB_0012" : "Không có quà tặng");
				}
				List<Object> out = new ArrayList<>();
				for (Product p : s.products(g.products)) {
					Map<String, Object> m = s.item(p, r.host);
					m.put("bought", s.owns(a, p.code));
					out.add(m);
				}
				return map("products", out);
			}
			case "cbw/default/qrcode_check_buy_product.json": {
				Product p = s.product(r.p("product_id"));
				Account a = s.user(r.p("token"));
				if (p == null || a == null) {
					return map("mess", a == null ? EXPIRED : "Không tìm thấy sách", "status_code", a == null ? 401 : 404,
							"price_pdf", 0, "price_media", 0, "price_quiz", 0);
				}
				return map("mess", p.title, "status_code", 200, "price_pdf", p.price, "price_media", p.media_price,
						"price_quiz", p.quiz_price, "is_buy_product", s.owns(a, p.code),
						"is_buy_media", p.media.isEmpty() ? null : s.owns(a, Store.mediaKey(p)),
						"is_buy_quiz", p.quiz.isEmpty() ? null : s.owns(a, "Exer" + p.code));
			}
			case "cbs20/product/get_product_history.json":
			case "cbs20/product/get_product_history_to_check.json":
			case "cbs20/product/get_all_history.json":
			case "cbs20/product/get_history_detail.json":
			case "cbs20/product/search_in_product_history.json":
				return history(s, r);
			case "cbs20/users/check_user_buy_product.json":
				return checkUserBuy(s, r);
			case "cbs20/download/confirm_download.json": {
				// <serial>/<code>/<user_download_complete|user_download_cancel>/<token>
				if (s.user(r.arg(3)) == null) {
					return map("error", EXPIRED);
				}
				return map("result", true);
			}
			case "cbs20/download":
			case "cbs20/download_preview":
				return download(s, r);
			case "cbs/download":
				return Reply.file(BookFiles.png(r.arg(1), 200, 280), "image/png", r.arg(1) + ".png");
			case "static/banner":
				return Reply.file(BookFiles.png(r.arg(0), 720, 240), "image/png", r.arg(0));
			case "static/package":
				return Reply.file(BookFiles.png(r.arg(0), 300, 300), "image/png", r.arg(0));
			case "static/feature":
				return Reply.file(BookFiles.png(r.arg(0), 480, 320), "image/png", r.arg(0));
			case "static/apps":
				return Reply.file(BookFiles.apk(r.arg(0).replace(".apk", "")), "application/vnd.android.package-archive", r.arg(0));
			case "static/interactive.apk":
				return Reply.file(BookFiles.apk("com.norvetro.interactive"), "application/vnd.android.package-archive", "interactive.apk");
			case "static/mspdict":
				return Reply.file(BookFiles.dictionary(s.dictionary), "application/zip", "mspdict.zip");
			case "cbs/products/other_download_link.xml": {
				StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><items>");
				for (Map.Entry<String, String> e : s.apps.entrySet()) {
					if (r.arg(0).isEmpty() || r.arg(0).equals(e.getKey())) {
						x.append("<item><code>").append(e.getKey()).append("</code><name>").append(e.getValue())
								.append("</name><link>http://").append(r.host).append("/static/apps/").append(e.getKey())
								.append(".apk</link></item>");
					}
				}
				return Reply.file(x.append("</items>").toString().getBytes(StandardCharsets.UTF_8), "text/xml; charset=utf-8", null);
			}
			default:
				return Reply.error(404, "Không có đường dẫn " + r.key);
		}
	}

	/** Package (a category): prices, what this user still has to pay, and buying all of it. */
	private static Object pack(Store s, Req r) {
		Account a = s.user(r.p("user_token"));
		Category c = s.category(r.p("category_id"));
		if (c == null) {
			return map("error", "INVALID_CATEGORY");
		} else if (a == null && !r.key.endsWith("check_price_package.json")) {
			return map("error", "INVALID_TOKEN");
		}
		List<Product> list = s.inCategory(c.id);
		int total = 0, cover = 0, pay = 0;
		for (Product p : list) {
			total += p.price;
			cover += p.cover_price;
			pay += s.owns(a, p.code) ? 0 : p.price;
		}
		if (!r.key.endsWith("user_buy_package.json")) {
			return map("total_pay", pay, "total_price", total, "total_cover_price", cover);
		} else if (pay > a.fund) {
			return map("error", "INVALID_FUND");
		}
		List<Object> out = new ArrayList<>();
		for (Product p : list) {
			s.buy(a, p.code);
			out.add(map("product_code", p.code));
		}
		return map("products", out);
	}

	/** Gift and payment codes: none credits anything; the answer says why. */
	private static Object code(Store s, Account a, String code, String expired) {
		if (a == null) {
			return map("error", expired, "mess", EXPIRED);
		} else if (a.usedCode) {
			return map("error", "CB_GCV_0001", "mess", "Tài khoản của bạn đã sử dụng mã ưu đãi");
		} else if (s.used_codes.containsKey(code.trim().toUpperCase())) {
			return map("error", "CB_GCV_0003", "mess", "Mã đã được sử dụng");
		}
		return map("error", "CB_GCV_0002", "mess", "Mã không hợp lệ");
	}

	private static Object history(Store s, Req r) throws Exception {
		boolean search = r.key.endsWith("search_in_product_history.json");
		Account a = s.user(search ? r.p("token") : r.arg(2));
		if (a == null) {
			return map("code", "CB_0011", "error", EXPIRED);
		}
		List<Object> codes = new ArrayList<>(), detail = new ArrayList<>();
		List<Product> books = new ArrayList<>();
		for (String key : a.owned.keySet()) {
			Product p = s.product(key.replace("#media", ""));
			if (p == null) {
				continue;
			}
			Map<String, Object> m = s.item(p, r.host);
			m.put("product_type", p.type);
			if (key.endsWith("#media")) {
				m.put("product_title", p.title + " (dữ liệu mở rộng)");
			} else {
				codes.add(map("product_code", key));
			}
			detail.add(m);
			if (key.equals(p.code) && p.book == null && (!search || Store.fold(p.title + " " + p.code).contains(Store.fold(r.p("key"))))) {
				books.add(p);
			}
		}
		if (r.key.endsWith("get_history_detail.json")) {
			return map("items", detail);
		} else if (!search && !r.key.endsWith("get_product_history.json")) {
			return map("products", codes);
		}
		int offset = search ? 0 : r.num(3, 0), limit = search ? 1000 : Math.max(1, r.num(4, 2000));
		List<Object> out = new ArrayList<>();
		for (int i = offset; i < books.size() && out.size() < limit; i++) {
			out.add(s.bought(a, books.get(i), r.host));
		}
		return map("products", out, "total_pages", (books.size() + limit - 1) / limit, "device_support", "mobile");
	}

	private static Object checkUserBuy(Store s, Req r) {
		Account a = s.user(r.p("token"));
		Product p = s.product(r.p("product_code"));
		Map<String, Object> add = p == null ? map() : map("device_support", "mobile", "has_media", !p.media.isEmpty(),
				"has_quiz", !p.quiz.isEmpty(), "buy_media", s.owns(a, Store.mediaKey(p)), "buy_quiz", s.owns(a, "Exer" + p.code),
				"media_price", p.media_price, "quiz_price", p.quiz_price);
		Account owner = s.deviceOwner(r.p("device_serial"));
		String code = a == null ? "TOKEN_ERROR" : owner != null && owner != a ? "DEVICE_REGISTERED"
				: owner == null ? "DEVICE_UNREGISTER" : p == null || !s.entitled(a, p, false) ? "NOT_YET_BUY" : "OK";
		String mess = a == null ? EXPIRED : "DEVICE_REGISTERED".equals(code) ? "Thiết bị đã được đăng ký bởi tài khoản khác"
				: "DEVICE_UNREGISTER".equals(code) ? "Thiết bị chưa được đăng ký" : "NOT_YET_BUY".equals(code)
				? "Bạn chưa mua sản phẩm này" : "";
		return map("result", "OK".equals(code), "code", code, "mess", mess, "addition", add);
	}

	/**
	 * download/{product|data}/<code>/<serial>/<version>/<token>[/classbookapp] and
	 * download_preview/{product|data}/<code>. "/classbookapp" = without the media files. A product
	 * not bought (nor free) is refused; an expired token gets 401, after which the tasks log in again.
	 */
	private static Object download(Store s, Req r) throws Exception {
		boolean preview = r.key.endsWith("preview");
		Product p = s.product(r.arg(1));
		if (p == null || (preview && p.preview == 0)) {
			return Reply.refusal("Không tìm thấy sản phẩm");
		}
		boolean media = false;
		if (!preview) {
			Account a = s.user(r.arg(4));
			if (a == null) {
				return Reply.error(401, EXPIRED);
			} else if (!s.entitled(a, p, false)) {
				return Reply.refusal("Bạn chưa mua sản phẩm này");
			}
			media = !r.args.contains("classbookapp") && s.entitled(a, p, true);
		}
		int pages = preview ? Math.min(p.preview, p.pages) : p.pages;
		if ("data".equals(r.arg(0))) {
			return Reply.file(BookFiles.data(p, media, pages), "application/zip", p.code + ".zip");
		} else if ("product".equals(r.arg(0)) && ("book".equals(p.type) || "epub".equals(p.type))) {
			return Reply.file(BookFiles.document(p, pages), "book".equals(p.type) ? "application/pdf" : "application/epub+zip",
					p.code + ("book".equals(p.type) ? ".pdf" : ".epub"));
		}
		return Reply.refusal("Không có tệp này");
	}
}
