/*
 * A list of SarahId entries loaded from and saved to the Settings singleton as a whole, where the
 * selected entry is the first one whose flag is set.
 */
package com.zalvinia.sarah.utils;

import java.util.ArrayList;

public class SarahIds extends ArrayList<SarahId> {

	public void load() {
		SarahIds ids = loadSarahIds();
		this.clear();
		this.addAll(ids);
	}
	
	public static SarahIds loadSarahIds() {
		SarahIds ids = Settings.getInstance().getSarahIds();
		return ids;
	}
	
	public void save() {
		Settings.getInstance().saveSarahIds(this);
	}

	public SarahId getSelected() {
		for (SarahId id : this) {
			if (id.isSelected()) {
				return id;
			}
		}
		return null;
	}

	/**
	 * Returns -1 when no entry is selected.
	 */
	public int getSelectedIndex() {
		int current = 0;
		for (SarahId id : this) {
			if (id.isSelected()) {
				return current;
			}
			current++;
		}
		return -1;
	}



}
