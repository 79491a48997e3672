/*
 * Holds one shelf item: the table's columns as private fields, plus public state for the screen.
 * Of the column fields, only order, newVersion, productSize, product_class and preview can change
 * after construction. The no-argument constructor leaves type and path as empty strings and every
 * other reference null, which is how an empty grid cell looks.
 * FunctionHelper.convertPurchasedToItem builds one from a store product and puts the product code
 * into path; convertItemToPurchased goes the other way.
 */
package com.norvetro.classbook.app.model;

import android.graphics.drawable.Drawable;

/**
 * One row of the item table: a downloaded book, epub, html, app or quiz on a shelf. The
 * 22-argument constructor takes the columns in the table's order (size is set on its own).
 */
public class ModelItem {
	private int id;
	private String shelfCode;
	private String type = "";
	// the product code, or the package name of an app; "" for an empty cell of the shelf grid
	private String path = "";
	private int order;
	private String name;
	private String version;
	private String creator;
	private String publisher;
	private String category;
	private String description;
	private String message;
	private String newVersion;
	private long productSize;
	private int buy_media;
	private int has_media;
	private int buy_quiz;
	private int has_quiz;
	private int price_media;
	private int price_quiz;
	private int product_class;
	// 1 = preview copy
	private int preview;
	private int realid;

	/**
	 * The loaded cover image for display; it is not a table column and no constructor sets it.
	 */
	public Drawable drawableCover;
	/**
	 * hasUpdate, isDownloading and isDrag are screen state set by callers; all three start false,
	 * and no constructor argument sets them.
	 */
	public boolean hasUpdate;
	public boolean isDownloading;
	public boolean isDrag;

	public ModelItem() {
	}

	/**
	 * Arguments must follow the table's column order. Swapping two arguments of the same type,
	 * such as buy_media and has_media, still compiles but stores the wrong values.
	 */
	public ModelItem(int id, String shelfCode, String type, String path,
			int order, String name, String version, String creator,
			String publisher, String category, String description,
			String message, String newVersion, int buy_media, int has_media,
			int buy_quiz, int has_quiz, int price_media, int price_quiz,
			int product_class, int preview, int realid) {
		this.id = id;
		this.shelfCode = shelfCode;
		this.type = type;
		this.path = path;
		this.order = order;
		this.name = name;
		this.version = version;
		this.creator = creator;
		this.publisher = publisher;
		this.category = category;
		this.description = description;
		this.message = message;
		this.newVersion = newVersion;
		this.buy_media = buy_media;
		this.has_media = has_media;
		this.buy_quiz = buy_quiz;
		this.has_quiz = has_quiz;
		this.price_media = price_media;
		this.price_quiz = price_quiz;
		this.product_class = product_class;
		this.preview = preview;
		this.realid = realid;
	}

	public int getId() {
		return id;
	}

	public String getShelfCode() {
		return shelfCode;
	}

	public String getType() {
		return type;
	}

	public String getPath() {
		return path;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getCreator() {
		return creator;
	}

	public String getPublisher() {
		return publisher;
	}

	public String getCategory() {
		return category;
	}

	public String getDescription() {
		return description;
	}

	public String getMessage() {
		return message;
	}

	public String getNewVersion() {
		return newVersion;
	}

	/**
	 * Lets a newer version be recorded while version keeps the one on the device;
	 * FunctionHelper.convertItemToPurchased compares the two to flag an update.
	 */
	public void setNewVersion(String newVersion) {
		this.newVersion = newVersion;
	}

	public long getProductSize() {
		return productSize;
	}

	public void setProductSize(long productSize) {
		this.productSize = productSize;
	}

	public int getBuy_media() {
		return buy_media;
	}

	public int getHas_media() {
		return has_media;
	}

	public int getBuy_quiz() {
		return buy_quiz;
	}

	public int getHas_quiz() {
		return has_quiz;
	}

	public int getPrice_media() {
		return price_media;
	}

	public int getPrice_quiz() {
		return price_quiz;
	}

	public int getProduct_class() {
		return product_class;
	}

	public void setProduct_class(int product_class) {
		this.product_class = product_class;
	}

	public int getPreview() {
		return preview;
	}

	public void setPreview(int preview) {
		this.preview = preview;
	}

	public int getRealid() {
		return realid;
	}
}
