/*
 * Wraps one DataModel together with a page number; isAddFromLocal starts false, and the
 * constructor leaves it that way.
 */
package com.norvetro.classbook.app.model;

import com.norvetro.classbook.model.DataModel;

public class DataModelAddition {
	public DataModel data;
    public int page;
	public boolean isAddFromLocal;
	public DataModelAddition(DataModel dataModel, int page)
	{
		super();
		this.data = dataModel;
		this.page = page;
	}
}
