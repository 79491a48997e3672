package com.norvetro.classbook.stubserver;

/** Test only: what the stand-in server itself never does (decision 5), done by the tests. */
public final class StubServerTestHooks {
	private StubServerTestHooks() {
	}

	/** Records a completed payment of a product (its id or code; "Exer" code = quiz, code + "#media" = media). */
	public static void markPaid(String email, String product) {
		Store store = StubServer.store;
		synchronized (store) {
			Store.Product p = store.product(product.replace("#media", ""));
			Store.Account a = store.account(email);
			if (a == null || p == null) {
				throw new IllegalArgumentException("no account " + email + " or product " + product);
			}
			a.owned.put(product.endsWith("#media") ? Store.mediaKey(p) : p.code, Store.now());
		}
	}

	/** A new e-mail account with this password, as a registration leaves it. */
	public static void addAccount(String email, String password) {
		synchronized (StubServer.store) {
			Store.Account a = new Store.Account();
			a.email = email;
			a.password = password;
			StubServer.store.accounts.add(a);
		}
	}

	/** Every session token ends now (the next call with one gets the expiry answer). */
	public static void expireTokens() {
		synchronized (StubServer.store) {
			StubServer.store.sessions.clear();
		}
	}
}
