/*
 * Stand-in for the store server's data: the seed catalogue (seed.json), accounts with their
 * sessions, devices and purchases, and the JSON views of a product that the app reads. Everything
 * lives in memory for one run. Purchases stay unpaid: buying only goes through when the account's
 * fund covers the price, and nothing in the server credits a fund (decision 5).
 */
package com.norvetro.classbook.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norvetro.classbook.app.util.StringU;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class Store {
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	static final String SEED = "stubs/com/norvetro/classbook/stubserver/seed.json";
	static final long SESSION_MS = 2 * 3600 * 1000L;

	static class Category {
		String id, code, name;
		List<Category> children = new ArrayList<>();
	}

	static class Media {
		String title, type;
		int page;
	}

	static class Product {
		String id, code, title, type = "book", category, subject, grade, publisher = "", description = "",
				version = "1.0", time = "2016-01-01", password;
		List<String> creators = new ArrayList<>(), related = new ArrayList<>();
		List<Media> media = new ArrayList<>();
		List<Integer> quiz = new ArrayList<>();
		int price, cover_price, media_price, quiz_price, pages = 4, preview, sold, features;
		transient Product book;
	}

	static class Device {
		String serial, name;
	}

	static class Account {
		String email, password, firstName = "", lastName = "", phone = "", address = "", district = "",
				type = "normal", lastLogin = "";
		int fund, valid_time;
		boolean usedCode;
		List<Device> devices = new ArrayList<>();
		Map<String, String> owned = new LinkedHashMap<>();
	}

	static class Named {
		String id, code, name;
		List<String> products = new ArrayList<>();
		List<Named> districts = new ArrayList<>();
	}

	static class Banner {
		int id;
		String title, type, data;
	}

	static class Session {
		Account account;
		long until;
	}

	List<Category> categories = new ArrayList<>();
	List<Product> products = new ArrayList<>();
	List<Account> accounts = new ArrayList<>();
	List<Named> subjects = new ArrayList<>(), classes = new ArrayList<>(), topics = new ArrayList<>(),
			gift_categories = new ArrayList<>(), provinces = new ArrayList<>();
	List<Banner> banners = new ArrayList<>();
	int max_gift = 1, max_valid_device = 3;
	boolean promotion;
	Map<String, String> used_codes = new HashMap<>(), apps = new LinkedHashMap<>(), dictionary = new LinkedHashMap<>();
	transient Map<String, Session> sessions = new HashMap<>();
	transient List<String> gcm = new ArrayList<>();

	/** seed.json from -Dstubserver.seed, else the project's stubs folder (relative to the working dir), else the class path. */
	static Store load() throws Exception {
		File f = new File(System.getProperty("stubserver.seed", SEED));
		InputStream in = f.exists() ? Files.newInputStream(f.toPath()) : Store.class.getResourceAsStream("seed.json");
		if (in == null) {
			throw new IllegalStateException("seed.json not found: " + f.getAbsolutePath());
		}
		try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			return GSON.fromJson(r, Store.class);
		}
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** Lower case without Vietnamese marks, runs of other characters as one '-'. */
	static String fold(String s) {
		return StringU.toUrlFriendly(s).toLowerCase();
	}

	// ---------------------------------------------------------------- accounts

	Account account(String username) {
		for (Account a : accounts) {
			if (a.email.equalsIgnoreCase(username.trim())) {
				return a;
			}
		}
		return null;
	}

	/** The account of a live session token, or null (unknown or expired). */
	Account user(String token) {
		Session s = sessions.get(token);
		if (s != null && s.until < System.currentTimeMillis()) {
			sessions.remove(token);
			s = null;
		}
		return s == null ? null : s.account;
	}

	String login(Account a) {
		Session s = new Session();
		s.account = a;
		s.until = System.currentTimeMillis() + SESSION_MS;
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, s);
		a.lastLogin = now();
		return token;
	}

	Account deviceOwner(String serial) {
		for (Account a : accounts) {
			if (device(a, serial) != null) {
				return a;
			}
		}
		return null;
	}

	static Device device(Account a, String serial) {
		for (Device d : a.devices) {
			if (d.serial.equals(serial)) {
				return d;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- purchases

	/** Purchase keys: a product's code, its quiz "Exer<code>", its media "<code>#media". */
	static String mediaKey(Product p) {
		return p.code + "#media";
	}

	boolean owns(Account a, String key) {
		return a != null && a.owned.containsKey(key);
	}

	/** What the product costs, by purchase key. */
	int price(String key) {
		Product p = product(key.replace("#media", ""));
		return p == null ? -1 : key.endsWith("#media") ? p.media_price : p.price;
	}

	/** Buys when the fund covers the price (free items always); false = too little fund. */
	boolean buy(Account a, String key) {
		int price = price(key);
		if (owns(a, key) || price == 0) {
			a.owned.putIfAbsent(key, now());
			return true;
		}
		if (price < 0 || a.fund < price) {
			return false;
		}
		a.fund -= price;
		a.owned.put(key, now());
		return true;
	}

	/** May this account download the product (its media)? Free ones always. */
	boolean entitled(Account a, Product p, boolean media) {
		return media ? p.media_price == 0 || owns(a, mediaKey(p)) : p.price == 0 || owns(a, p.code);
	}

	// ---------------------------------------------------------------- catalogue

	/** By id or code; "Exer<code>" (or "9<id>") is the book's quiz, made on demand. */
	Product product(String idOrCode) {
		for (Product p : products) {
			if (p.id.equals(idOrCode) || p.code.equals(idOrCode)) {
				return p;
			}
		}
		for (Product b : products) {
			if (!b.quiz.isEmpty() && (idOrCode.equals("Exer" + b.code) || idOrCode.equals("9" + b.id))) {
				Product q = new Product();
				q.id = "9" + b.id;
				q.code = "Exer" + b.code;
				q.title = b.title;
				q.type = "exercise";
				q.category = b.category;
				q.creators = b.creators;
				q.publisher = b.publisher;
				q.description = b.description;
				q.version = b.version;
				q.price = b.quiz_price;
				q.cover_price = b.quiz_price;
				q.book = b;
				return q;
			}
		}
		return null;
	}

	Category category(String id) {
		List<Category> all = new ArrayList<>(categories);
		for (int i = 0; i < all.size(); i++) {
			if (all.get(i).id.equals(id)) {
				return all.get(i);
			}
			all.addAll(all.get(i).children);
		}
		return null;
	}

	/** Products of a category and of all categories below it. */
	List<Product> inCategory(String id) {
		List<Product> out = new ArrayList<>();
		Category c = category(id);
		if (c == null) {
			return out;
		}
		List<String> ids = new ArrayList<>();
		List<Category> all = new ArrayList<>();
		all.add(c);
		for (int i = 0; i < all.size(); i++) {
			ids.add(all.get(i).id);
			all.addAll(all.get(i).children);
		}
		for (Product p : products) {
			if (ids.contains(p.category)) {
				out.add(p);
			}
		}
		return out;
	}

	Named named(List<Named> list, String id) {
		for (Named n : list) {
			if (n.id.equals(id)) {
				return n;
			}
		}
		return null;
	}

	List<Product> products(List<String> ids) {
		List<Product> out = new ArrayList<>();
		for (String id : ids) {
			Product p = product(id);
			if (p != null) {
				out.add(p);
			}
		}
		return out;
	}

	static String cover(Product p, String host) {
		return "http://" + host + "/cbs/download/thumb/" + (p.book == null ? p : p.book).code;
	}

	/** A product as the store lists read it (FunctionHelper.converJsonToItemStore and the history lists). */
	Map<String, Object> item(Product p, String host) {
		Category c = category(p.category);
		return map("id", p.id, "product_code", p.code, "product_title", p.title, "product_price", String.valueOf(p.price),
				"cover_price", p.cover_price, "product_cover", cover(p, host), "product_thumb", cover(p, host),
				"category_type", p.type, "category_id", p.category, "category_name", c == null ? "" : c.name,
				"creator_name", String.join(", ", p.creators), "publisher_name", p.publisher, "seller", p.publisher,
				"version", p.version, "product_description", p.description, "product_time", p.time,
				"has_media", !p.media.isEmpty(), "has_quiz", !p.quiz.isEmpty(), "media_price", p.media_price,
				"quiz_price", p.quiz_price);
	}

	/** The purchased-list view: item plus what this account bought and the download size. */
	Map<String, Object> bought(Account a, Product p, String host) throws Exception {
		Map<String, Object> m = item(p, host);
		m.put("buy_time", a.owned.get(p.code));
		m.put("buy_media", owns(a, mediaKey(p)));
		m.put("buy_quiz", owns(a, "Exer" + p.code));
		m.put("product_size", String.valueOf(BookFiles.size(p)));
		return m;
	}
}
