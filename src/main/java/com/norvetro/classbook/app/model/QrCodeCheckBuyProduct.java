/*
 * Carries the result of a purchase check: three prices, three bought flags, a status code and a
 * message. The class has accessors only and no logic.
 */
package com.norvetro.classbook.app.model;

public class QrCodeCheckBuyProduct {

	/**
	 * Prices are long values and read 0 when never set.
	 */
	private long price_media;
	private long price_quiz;
	private long price_pdf;
	/**
	 * These flags are boxed Boolean fields that start null, so isBuy_media, isBuy_quiz and
	 * isBuy_product can return null. Unboxing such a value into a plain boolean throws
	 * NullPointerException.
	 */
	private Boolean is_buy_media;
	private Boolean is_buy_quiz;
	private Boolean is_buy_product;
	/**
	 * Reads 0 when never set; mess reads null.
	 */
	private int status_code;
	private String mess;

	public String getMess() {
		return mess;
	}

	public void setMess(String mess) {
		this.mess = mess;
	}

	public long getPrice_media() {
		return price_media;
	}

	public void setPrice_media(long price_media) {
		this.price_media = price_media;
	}

	public long getPrice_quiz() {
		return price_quiz;
	}

	public void setPrice_quiz(long price_quiz) {
		this.price_quiz = price_quiz;
	}

	public Boolean isBuy_media() {
		return is_buy_media;
	}

	public void setBuy_media(Boolean is_buy_media) {
		this.is_buy_media = is_buy_media;
	}

	public long getPrice_pdf() {
		return price_pdf;
	}

	public void setPrice_pdf(long price_pdf) {
		this.price_pdf = price_pdf;
	}

	public Boolean isBuy_product() {
		return is_buy_product;
	}

	public void setBuy_product(Boolean is_buy_product) {
		this.is_buy_product = is_buy_product;
	}

	public int getStatus_code() {
		return status_code;
	}

	public void setStatus_code(int status_code) {
		this.status_code = status_code;
	}

	public Boolean isBuy_quiz() {
		return is_buy_quiz;
	}

	public void setBuy_quiz(Boolean is_buy_quiz) {
		this.is_buy_quiz = is_buy_quiz;
	}

}
