/*
 * Carries one product's store data as strings and ints, each behind a getter and setter, plus six
 * public boolean flags with no accessors. It is created empty and filled field by field.
 * FunctionHelper.converJsonToItemStore fills it from store JSON, and convertItemToPurchased fills
 * it from a shelf row. The id is text; convertPurchasedToItem parses it into a ModelItem realid
 * and uses 0 when it is not numeric. The code is the key that the cart and download-queue helpers
 * match on.
 */
package com.norvetro.classbook.app.model;

/**
 * A product of the store, of the purchase history or of the download queue. It is kept as a
 * plain bean because the download queue is saved with Gson (pref DOWNLOAD_DATA).
 */
public class ModelItemPurchased {
	private String id;
	private String code;
	private String title;
	// book, epub, html, app or exercise
	private String type;
	private String version;
	private String creator;
	private String publisher;
	private String category;
	private String description;
	/**
	 * Either a remote image taken from store JSON (product_cover, else product_thumb) or, when
	 * built by convertItemToPurchased, a local path under ROOT_PATH.
	 */
	private String cover;
	private String buyTime;
	/**
	 * Kept as text, with "0" as the default from JSON; FunctionHelper.formatCurrency groups it and
	 * returns it unchanged when it does not parse.
	 */
	private String product_price;
	private String publishedTime;
	private String seller;
	private int cover_price;
	private int buy_media;
	/**
	 * has_media and has_quiz hold 1 or 0, converted from JSON booleans by converJsonToItemStore.
	 */
	private int has_media;
	private int buy_quiz;
	private int has_quiz;
	private int price_media;
	private int price_quiz;
	/**
	 * Size in bytes, read from product_size as a long.
	 */
	private long productSize;

	/**
	 * These flags are state for screens and downloads and default to false; convertItemToPurchased
	 * sets isExist and isNewVersion.
	 */
	public boolean bought;
	public boolean downMedia;
	public boolean isExist;
	public boolean isExtract;
	public boolean isNewVersion;
	public boolean supportMobile;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getBuyTime() {
		return buyTime;
	}

	public void setBuyTime(String buyTime) {
		this.buyTime = buyTime;
	}

	public String getProduct_price() {
		return product_price;
	}

	public void setProduct_price(String product_price) {
		this.product_price = product_price;
	}

	public String getPublishedTime() {
		return publishedTime;
	}

	public void setPublishedTime(String publishedTime) {
		this.publishedTime = publishedTime;
	}

	public String getSeller() {
		return seller;
	}

	public void setSeller(String seller) {
		this.seller = seller;
	}

	public int getCover_price() {
		return cover_price;
	}

	public void setCover_price(int cover_price) {
		this.cover_price = cover_price;
	}

	public int getBuy_media() {
		return buy_media;
	}

	public void setBuy_media(int buy_media) {
		this.buy_media = buy_media;
	}

	public int getHas_media() {
		return has_media;
	}

	public void setHas_media(int has_media) {
		this.has_media = has_media;
	}

	public int getBuy_quiz() {
		return buy_quiz;
	}

	public void setBuy_quiz(int buy_quiz) {
		this.buy_quiz = buy_quiz;
	}

	public int getHas_quiz() {
		return has_quiz;
	}

	public void setHas_quiz(int has_quiz) {
		this.has_quiz = has_quiz;
	}

	public int getPrice_media() {
		return price_media;
	}

	public void setPrice_media(int price_media) {
		this.price_media = price_media;
	}

	public int getPrice_quiz() {
		return price_quiz;
	}

	public void setPrice_quiz(int price_quiz) {
		this.price_quiz = price_quiz;
	}

	public long getProductSize() {
		return productSize;
	}

	public void setProductSize(long productSize) {
		this.productSize = productSize;
	}
}
