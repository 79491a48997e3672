package com.norvetro.classbook.app.model;

/**
 * A banner of the store home. type is one of CommonDefine.BannerType (SITE, PRODUCT, TOPIC) and
 * data is what that type opens.
 */
public class ModelBanner {
	private int id;
	private String title;
	private String type;
	private String data;
	private String url;

	public void setId(int id) {
		this.id = id;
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

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
