/*
 * Maps one condition record between Gson-parsed JSON, database rows and ContentValues, keeping
 * each column in a nullable field so that an unset column can be told apart from a value. load
 * fills the fields from a Cursor, getContentValues turns them back into either a partial update or
 * a complete insert, and generateTitleAndSubtitle derives display text from the device attribute
 * or action the condition refers to, looked up through Utils.data(). Both load and
 * getContentValues first delegate to Entity and then add this class's columns, and load stops
 * early if the superclass fails.
 */
package com.zalvinia.sarah.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.utils.Utils;
import com.google.gson.annotations.SerializedName;

public class Condition extends Entity {

	/**
	 * Values of type; generateTitleAndSubtitle only compares against TYPE_ACTION, and only when no
	 * attribute is set.
	 */
	public static final String TYPE_ATTRIBUTE = "attribute";
	public static final String TYPE_ATTRIBUTE_RANGE = "attribute_range";
	public static final String TYPE_ACTION = "action";
	
	/**
	 * Values of subtype that pick the suffix appended to the related action's title; any other
	 * subtype leaves the bare action title.
	 */
	public static final String SUB_TYPE_IS_ACTIVE = "is_active";
	public static final String SUB_TYPE_IS_INACTIVE = "is_inactive";
	public static final String SUB_TYPE_FINISHED_SUCCESSFULLY = "finished_successfully";
	public static final String SUB_TYPE_FINISHED_FAILED = "finished_failed";
	
	/**
	 * Has no SerializedName, so Gson matches it under the key "actionId", unlike the other fields,
	 * whose keys equal their column names.
	 */
	private Integer actionId;
	@SerializedName("title")
	private String title;
	@SerializedName("subtitle")
	private String subtitle;
	@SerializedName("sort_order")
	private Integer sortOrder;
	@SerializedName("type")
	private String type;
	@SerializedName("sub_type")
	private String subtype;
	@SerializedName("related_action_id")
	private Integer relatedActionId;
	@SerializedName("attribute")
	private Integer attribute;
	@SerializedName("operator")
	private String operator;
	/**
	 * Typed Object so Gson can hold whatever JSON type arrives; getValue and getContentValues turn
	 * it into text via toString, so a non-string JSON value is persisted in its toString form.
	 */
	@SerializedName("value")
	private Object value;
	@SerializedName("lower")
	private String lower;
	@SerializedName("upper")
	private String upper;
	@SerializedName("condition_block")
	private Integer conditionBlock;
	@SerializedName("active")
	private Boolean active;
	@SerializedName("is_trigger")
	private Boolean isTrigger;
	@SerializedName("device")
	private Integer device;
	@SerializedName("edit_screen")
	private String editScreen;
	@SerializedName("trigger_type")
	private String triggerType;
	@SerializedName("action_component_definition")
	private Integer actionComponentDefinition;
	
	/**
	 * The int and boolean getters map an unset field to 0 or false, so absence can only be
	 * detected for the sort order, through hasSortOrder.
	 */
	public int getActionId() {
		return actionId != null ? actionId : 0;
	}
	public void setActionId(int actionId) {
		this.actionId = actionId;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getSubtitle() {
		return subtitle;
	}
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	public int getSortOrder() {
		return sortOrder != null ? sortOrder : 0;
	}
	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}
	/**
	 * After a successful load this is always true, since getInt yields a number for every row and
	 * the autoboxed result is never null.
	 */
	public boolean hasSortOrder()
	{
		return sortOrder != null;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getSubtype() {
		return subtype;
	}
	public void setSubtype(String subtype) {
		this.subtype = subtype;
	}
	public int getRelatedActionId() {
		return relatedActionId != null ? relatedActionId : 0;
	}
	public void setRelatedActionId(int relatedActionId) {
		this.relatedActionId = relatedActionId;
	}
	public int getAttribute() {
		return attribute != null ? attribute : 0;
	}
	public void setAttribute(int attribute) {
		this.attribute = attribute;
	}
	public String getOperator() {
		return operator;
	}
	public void setOperator(String operator) {
		this.operator = operator;
	}
	public String getValue() {
		return value != null ? value.toString() : null;
	}
	public void setValue(String value) {
		this.value = (Object)value;
	}
	public String getLower() {
		return lower;
	}
	public void setLower(String lower) {
		this.lower = lower;
	}
	public String getUpper() {
		return upper;
	}
	public void setUpper(String upper) {
		this.upper = upper;
	}
	public int getConditionBlock() {
		return conditionBlock != null ? conditionBlock : 0;
	}
	public void setConditionBlock(int conditionBlock) {
		this.conditionBlock = conditionBlock;
	}
	public boolean isActive() {
		return active != null ? active : false;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public boolean isTrigger() {
		return isTrigger != null ? isTrigger : false;
	}
	public void setTrigger(boolean isTrigger) {
		this.isTrigger = isTrigger;
	}
	public int getDevice() {
		return device != null ? device : 0;
	}
	public void setDevice(int device) {
		this.device = device;
	}
	public String getEditScreen() {
		return editScreen;
	}
	public void setEditScreen(String editScreen) {
		this.editScreen = editScreen;
	}
	public void setTriggerType(String triggerType) {
		this.triggerType = triggerType;
	}
	public String getTriggerType() {
		return this.triggerType;
	}
	public int getActionComponentDefinition() {
		return actionComponentDefinition != null ? actionComponentDefinition : 0;
	}
	public void setActionComponentDefinition(int actionComponentDefinition) {
		this.actionComponentDefinition = actionComponentDefinition;
	}
	
	/**
	 * Starts from the base entity's values and adds this class's columns, named like their
	 * SerializedName keys plus action_id for actionId.
	 */
	@Override
	public ContentValues getContentValues(boolean forUpdate) {
		ContentValues cv = super.getContentValues(forUpdate);
		
		// Partial update: null fields are skipped, so an object that only had its title set
		// changes only the title column, plus whatever the superclass adds.
		if (forUpdate) {
			if (actionId != null)
				cv.put("action_id", actionId);
			if (title != null)
				cv.put("title", title);
			if (subtitle != null)
				cv.put("subtitle", subtitle);
			if (sortOrder != null)
				cv.put("sort_order", sortOrder);
			if (type != null)
				cv.put("type", type);
			if (subtype != null)
				cv.put("sub_type", subtype);
			if (relatedActionId != null)
				cv.put("related_action_id", relatedActionId);
			if (attribute != null)
				cv.put("attribute", attribute);
			if (operator != null)
				cv.put("operator", operator);
			if (value != null)
				cv.put("value", getValue());
			if (lower != null)
				cv.put("lower", lower);
			if (upper != null)
				cv.put("upper", upper);
			if (conditionBlock != null)
				cv.put("condition_block", conditionBlock);
			if (active != null)
				cv.put("active", active);
			if (isTrigger != null)
				cv.put("is_trigger", isTrigger);
			if (device != null)
				cv.put("device", device);
			if (editScreen != null)
				cv.put("edit_screen", editScreen);
			if (triggerType != null)
				cv.put("trigger_type", triggerType);
			if (actionComponentDefinition != null)
				cv.put("action_component_definition", actionComponentDefinition);
		}
		else {
			// Insert path: every column is present, so unset numbers become 0, unset flags false
			// and unset strings a null entry.
			cv.put("action_id", getActionId());
			cv.put("title", title);
			cv.put("subtitle", subtitle);
			cv.put("sort_order", getSortOrder());
			cv.put("type", type);
			cv.put("sub_type", subtype);
			cv.put("related_action_id", getRelatedActionId());
			cv.put("attribute", getAttribute());
			cv.put("operator", operator);
			cv.put("value", getValue());
			cv.put("lower", lower);
			cv.put("upper", upper);
			cv.put("condition_block", getConditionBlock());
			cv.put("active", isActive());
			cv.put("is_trigger", isTrigger());
			cv.put("device", getDevice());
			cv.put("edit_screen", getEditScreen());
			cv.put("trigger_type", getTriggerType());
			cv.put("action_component_definition", getActionComponentDefinition());
		}
		
		return cv;
	}

	/**
	 * Names sort_order as the ordering column for this entity.
	 */
	@Override
	public String getSortBy() {
		return "sort_order";
	}
	
	/**
	 * Returns false when the superclass load fails, before any field is touched, or when a column
	 * lookup throws; in that case fields read before the failure keep their new values.
	 */
	@Override
	public boolean load(Cursor cursor)
	{
		boolean result = true;
		
		if (!super.load(cursor))
			return false;
		
		try {
			// getColumnIndexOrThrow throws when a column is absent from the query, which the catch
			// below turns into a false result.
			actionId = cursor.getInt(cursor.getColumnIndexOrThrow("action_id"));
			title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			subtitle = cursor.getString(cursor.getColumnIndexOrThrow("subtitle"));
			// Because getInt always returns a number, the Integer fields are non-null after
			// loading and a later partial update writes them all.
			sortOrder = cursor.getInt(cursor.getColumnIndexOrThrow("sort_order"));
			type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
			subtype = cursor.getString(cursor.getColumnIndexOrThrow("sub_type"));
			relatedActionId = cursor.getInt(cursor.getColumnIndexOrThrow("related_action_id"));
			attribute = cursor.getInt(cursor.getColumnIndexOrThrow("attribute"));
			operator = cursor.getString(cursor.getColumnIndexOrThrow("operator"));
			value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
			lower = cursor.getString(cursor.getColumnIndexOrThrow("lower"));
			upper = cursor.getString(cursor.getColumnIndexOrThrow("upper"));
			conditionBlock = cursor.getInt(cursor.getColumnIndexOrThrow("condition_block"));
			// Any nonzero stored value counts as true, so 1 and 2 both load as active.
			active = cursor.getInt(cursor.getColumnIndexOrThrow("active")) == 0 ? false : true;
			isTrigger = cursor.getInt(cursor.getColumnIndexOrThrow("is_trigger")) == 0 ? false : true;
			device = cursor.getInt(cursor.getColumnIndexOrThrow("device"));
			editScreen = cursor.getString(cursor.getColumnIndexOrThrow("edit_screen"));
			triggerType = cursor.getString(cursor.getColumnIndexOrThrow("trigger_type"));
			actionComponentDefinition = cursor.getInt(cursor.getColumnIndexOrThrow("action_component_definition"));
		}
		catch (Exception e)
		{
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Attribute-based conditions take precedence over the type; an action condition is described
	 * only when it has no attribute (null, or 0 as load reads a NULL column). Title and subtitle
	 * stay unchanged when the referenced attribute or action cannot be found.
	 */
	public void generateTitleAndSubtitle(Context c) {
		// getAttribute gives 0 for a null field, so the attribute field passed below is non-null
		// here.
		if (getAttribute() != 0) {
			DeviceAttribute da = Utils.data().getDeviceAttribute(attribute);
			if (da != null) {
				title = da.getTitle();
				// A missing operator is shown as "=", e.g. attribute title "Temperature", no
				// operator and value "21" give "Temperature = " followed by formatValue's
				// rendering of "21".
				String op = operator != null ? operator : "=";
				String value = "";
				// Datetime attributes show the literal placeholder %time% instead of the stored
				// value; for other types a null value leaves the subtitle ending in an empty
				// string.
				if (da.getAttributeBaseType().equals("datetime")) {
					value = "%time%";
				}
				else {
					if (this.value != null) {
						value = da.formatValue(getValue());
					}
				}
				subtitle = String.format("%s %s %s", da.getTitle(), op, value);
			}
		}
		else if (type != null && type.equals(TYPE_ACTION)) {
			// Only the title is set for action conditions; the subtitle keeps whatever it held
			// before.
			Action a = Utils.data().getAction(relatedActionId);
			if (a != null) {
				if (subtype != null && subtype.equals(SUB_TYPE_IS_ACTIVE)) {
					title =  String.format("%s - %s", a.getTitle(), c.getString(R.string.ACTION_AUTOMATION_IS_ACTIVE));
				}
				else if (subtype != null && subtype.equals(SUB_TYPE_IS_INACTIVE)) {
					title = String.format("%s - %s", a.getTitle(), c.getString(R.string.ACTION_AUTOMATION_IS_INACTIVE));
				}
				else if (subtype != null && subtype.equals(SUB_TYPE_FINISHED_SUCCESSFULLY)) {
					title = String.format("%s - %s", a.getTitle(), c.getString(R.string.ACTION_FINISHED_SUCCESSFULLY));
				}
				else if (subtype != null && subtype.equals(SUB_TYPE_FINISHED_FAILED)) {
					title = String.format("%s - %s", a.getTitle(), c.getString(R.string.ACTION_EXECUTION_FAILED));
				}
				else {
					// No subtype, or one not listed above, gives the plain action title.
					title = a.getTitle();
				}
			}
		}
	}

}
