/*
 * Immutable holder for one list item's text, set once at construction.
 */
package com.miralio.lntrafik.adapters;

public final class ActivityList  {
	private final String listItem;

	public ActivityList(String listItem) {
		this.listItem = listItem;
	}

	public String getListItem() {
		return listItem;
	}
}
