/*
 * Holds an attribute of any object type together with a string value, both fixed in the
 * constructor and read-only afterwards.
 */
package com.zalvinia.sarah.data;

import com.google.gson.annotations.SerializedName;

public class SetStatus {

	@SerializedName("attribute")
	private Object attribute;
	@SerializedName("value")
	private String value;

	public Object getAttribute() {
		return attribute;
	}

	public String getValue() {
		return value;
	}

	public SetStatus(Object attribute, String value) {
		this.attribute = attribute;
		this.value = value;
	}

}
