/*
 * Holds an ordered list of widget items, iterable in insertion order, together with the
 * WidgetHandler given at construction, which callers fetch to show, move or open a widget.
 */
package com.zalvinia.sarah.utils;

import com.zalvinia.sarah.data.WidgetItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WidgetManager implements Iterable<WidgetItem> {
	
	private List<WidgetItem> widgetItems;
	
	/**
	 * Callbacks for toggling a widget's visibility, moving it to a sort order and opening it.
	 */
	public interface WidgetHandler {
		void showWidget(WidgetItem widgetItem, boolean show);
		void moveWidget(WidgetItem widgetItem, int sortOrder);
		void openWidget(WidgetItem widgetItem);
	}

	private WidgetHandler widgetHandler;

	@Override
	public Iterator<WidgetItem> iterator() {
		return widgetItems.iterator();
	}
	
	public WidgetHandler getWidgetHandler(){
		return widgetHandler;
	}

	public void addWidgetItem(WidgetItem widgetItem){
		widgetItems.add(widgetItem);
	}

	public void clear(){
		widgetItems.clear();
	}

	public WidgetManager(WidgetHandler widgetHandler) {
		this.widgetItems = new ArrayList<>();
		this.widgetHandler = widgetHandler;
	}
}
