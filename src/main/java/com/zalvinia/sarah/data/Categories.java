/*
 * Wraps a response that carries a list of categories and a list of deleted category ids. Only
 * save() is supported: it saves each category in list order and stops at the first failure. load()
 * and delete() throw, and categoriesDeleted is not used by save().
 */
package com.zalvinia.sarah.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Categories extends AbstractEntity {

	@SerializedName("categories")
	private List<Category> categories;
	
	@SerializedName("categories_deleted")
	private List<Integer> categoriesDeleted;

	public List<Category> getCategories() {
		return categories;
	}

	public List<Integer> getCategoriesDeleted() {
		return categoriesDeleted;
	}

	@Override
	public boolean load() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean save() {
		// A null list counts as success.
		if (categories != null) {
			for (Category category : categories) {
				if (!category.save()) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public boolean delete() {
		throw new UnsupportedOperationException();
	}
}
