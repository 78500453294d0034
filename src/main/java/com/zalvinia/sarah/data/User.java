/*
 * Holds a user record that Gson fills from JSON and that is mirrored to a local table through
 * getContentValues, load and save. Favorites and widget items are loaded lazily from Utils.data()
 * when the JSON did not supply them. save keeps this as the only user row, saves each favorite,
 * then rebuilds the whole widget item table. When a local dashboard is enabled, save keeps the
 * sort order and visibility already stored locally. Reading or setting the language also records
 * it in Settings as the last language.
 */
package com.zalvinia.sarah.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalvinia.sarah.utils.Database;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.Utils;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;

public class User extends Entity {

	@SerializedName("email")
	private String          email;
	@SerializedName("firstname")
	private String          firstName;
	@SerializedName("lastname")
	private String          lastName;
	@SerializedName("cell_phone")
	private String          cellPhone;
	@SerializedName("language")
	private String		    language;
	@SerializedName("client_push_handle")
	private Boolean         clientPushHandle;
	@SerializedName("favorites")
	private List<Favorite>  favorites;
	@SerializedName("favorites_deleted")
	private List<Integer>   favoritesDeleted;
	@SerializedName("widget_items")
	private List<WidgetItem> widgetItems;


	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getCellPhone() {
		return cellPhone;
	}

	public void setCellPhone(String cellPhone) {
		this.cellPhone = cellPhone;
	}

	/**
	 * Defaults to true when the flag was never set, so an unset value counts as on.
	 */
	public boolean getClientPushHandle() {
		return clientPushHandle != null ? clientPushHandle.booleanValue() : true;
	}

	public void setClientPushHandle(boolean clientPushHandle) {
		this.clientPushHandle = clientPushHandle;
	}

	/**
	 * Each call also writes the current value, even null, to Settings. Inserting through
	 * getContentValues(false) therefore updates Settings as well.
	 */
	public String getLanguage() {
		Settings.getInstance().setLastLanguage(language);
		return language;
	}

	public void setLanguage(String lang) {
		Settings.getInstance().setLastLanguage(lang);
		language = lang;
	}

	public List<Favorite> getFavorites() {
		if (favorites == null) {
			// In case there are no favorites in the user table try to load the favorites table
			favorites = Utils.data().getFavorites();
		}
		return favorites;
	}

	public void setFavorites(List<Favorite> favorites) {
		this.favorites = favorites;
	}

	public List<Integer> getFavoritesDeleted() {
		return favoritesDeleted;
	}

	public void setFavoritesDeleted(List<Integer> favoritesDeleted) {
		this.favoritesDeleted = favoritesDeleted;
	}

	public List<WidgetItem> getWidgetItems() {
		if (widgetItems == null) {
			// In case there are no dashboard items in the user table try to load the dashboard items
			widgetItems = Utils.data().getWidgetItems();
		}
		return widgetItems;
	}

	public void setWidgetItems(List<WidgetItem> widgetItems) {
		this.widgetItems = widgetItems;
	}


	@Override
	public ContentValues getContentValues(boolean update) {
		ContentValues cv = super.getContentValues(update);
		// An update writes only the non-null fields, so fields the server left out keep their
		// stored columns. An insert writes every column through the getters.
		if (update) {
			if (email != null) {
				cv.put("email", email);
			}
			if (firstName != null) {
				cv.put("firstname", firstName);
			}
			if (lastName != null) {
				cv.put("lastname", lastName);
			}
			if (cellPhone != null) {
				cv.put("cell_phone", cellPhone);
			}
			if (clientPushHandle != null) {
				cv.put("client_push_handle", clientPushHandle);
			}
			if (language != null) {
				cv.put("language", language);
			}
		}
		else {
			cv.put("email",             getEmail());
			cv.put("firstname",         getFirstName());
			cv.put("lastname",          getLastName());
			cv.put("cell_phone",        getCellPhone());
			// An unset flag is written as true here.
			cv.put("client_push_handle",getClientPushHandle());
			cv.put("language",			getLanguage());
		}
		return cv;
	}


	@Override
	public boolean load(Cursor cursor) {
        boolean ret = true;
        // ret is always true at this point, so only super.load decides whether the columns are
        // read.
        if (ret && super.load(cursor)) {
            try {
                email           = cursor.getString (cursor.getColumnIndexOrThrow("email"));
				firstName       = cursor.getString (cursor.getColumnIndexOrThrow("firstname"));
                lastName        = cursor.getString (cursor.getColumnIndexOrThrow("lastname"));
				cellPhone       = cursor.getString (cursor.getColumnIndexOrThrow("cell_phone"));
				// Stored as an integer; any non-zero value reads back as true.
				clientPushHandle= cursor.getInt    (cursor.getColumnIndexOrThrow("client_push_handle")) != 0;
                language        = cursor.getString (cursor.getColumnIndexOrThrow("language"));
            }
            catch (Exception e) {
                ret = false;
            }
        }
        else {
            ret = false;
        }
		return ret;
	}

	@Override
	public boolean save() {
		// Removes every User row with a different id, so the table holds at most this user once it
		// is saved.
		Database.delete(User.class.getSimpleName(), "id <> ?", new String[]{String.valueOf(id)});
		super.save();
		if (favorites != null) {
			for (Favorite favorite : favorites) {
				// Stops at the first favorite that fails to save. Favorites saved before it stay
				// saved, and widget items are not processed.
				if (!favorite.save()) {
					return false;
				}
			}
		}

		if (widgetItems != null) {
			HashMap<Integer, WidgetItem> localWidgetItems = new HashMap<>();
			// Existing local rows are read before the table is wiped so their sort order and
			// visibility can be carried over.
			if (Settings.getInstance().hasLocalDashboard()) {
				WidgetItem empty = new WidgetItem();
				Cursor cursor = empty.loadAll();
				while (cursor.moveToNext()) {
					WidgetItem currentWidgetItem = new WidgetItem();
					if (currentWidgetItem.load(cursor)) {
						localWidgetItems.put(currentWidgetItem.getId(), currentWidgetItem);
					}
				}
				cursor.close();
			}

			// Deletes every widget item row, so items absent from the new list disappear.
			Database.delete(WidgetItem.class.getSimpleName(), null, null);
			for (WidgetItem widgetItem : widgetItems) {

				if (Settings.getInstance().hasLocalDashboard()) {
					// Matched by id. Example: the incoming item 5 has sort order 2 and is visible,
					// and the stored item 5 has sort order 7 and is hidden; item 5 is saved with
					// order 7, hidden. Items with no stored match keep their incoming values.
					WidgetItem localItem = localWidgetItems.get(widgetItem.getId());
					if (localItem != null) {
						widgetItem.setSortOrder(localItem.getSortOrder());
						widgetItem.setVisible(localItem.isVisible());
					}
				}

				// A failure returns false and leaves the table only partly rebuilt.
				if (!widgetItem.save()) {
					return false;
				}
			}
		}

		return true;
	}
}
