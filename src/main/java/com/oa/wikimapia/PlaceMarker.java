/*
 * One geocoder hit: latitude and longitude in degrees plus the title shown in its balloon.
 */
package com.oa.wikimapia;

public class PlaceMarker
{
	double latitude;
	double longitude;
	String title;
}
