package com.norvetro.classbook.app.model;

/**
 * A province, for the register form: the same fields as a district.
 */
public class ModelProvince extends ModelDistrict {
}
