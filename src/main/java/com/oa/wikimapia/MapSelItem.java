/*
 * Plain holder for one map choice: map name, title, icon and enabled flag.
 */
package com.oa.wikimapia;

public class MapSelItem {
	String mapName;
	String title;
	int icon;
	boolean enabled;
}
