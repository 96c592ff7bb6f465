/*
 * Supplies a fixed list of three drawer menu labels, created once in the constructor.
 */
package com.zalvalor.talisman.util;

import java.util.Arrays;
import java.util.List;

public class PageHelper {

	private final List<String> drawerMenuItems;

	public PageHelper() {
		this.drawerMenuItems = Arrays.asList("Menu 1", "Menu 2", "Menu 3");
	}

	public List<String> getDrawerMenuItems() {
		return drawerMenuItems;
	}
}
