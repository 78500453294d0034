/*
 * Wraps a response that carries a list of areas and a list of deleted area ids. Only save() is
 * supported: it saves each area in array order and stops at the first failure. load() and delete()
 * throw, and save() does nothing with areasDeleted.
 */
package com.zalvinia.sarah.data;

import com.google.gson.annotations.SerializedName;

public class Areas extends AbstractEntity {
	
	@SerializedName("areas")
	private Area[] areas;
	
	@SerializedName("areas_deleted")
	private int[] areasDeleted;

	public Area[] getAreas() {
		return areas;
	}

	public int[] getAreasDeleted() {
		return areasDeleted;
	}

	@Override
	public boolean load() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean save() {
		// A null array counts as success.
		if (areas != null) {
			for (Area area : areas) {
                if (!area.save()) {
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
