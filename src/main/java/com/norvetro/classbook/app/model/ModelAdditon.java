/*
 * Pairs a list of DataModel entries with a page number, both public and set directly.
 */
package com.norvetro.classbook.app.model;

import com.norvetro.classbook.model.DataModel;

import java.util.List;

public class ModelAdditon {
	public List<DataModel> listData;
    public int page;
}
