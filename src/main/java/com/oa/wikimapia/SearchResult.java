package com.oa.wikimapia;

/**
 * One place search hit; title and tags start empty so the parser can test tags and append to it.
 */
public class SearchResult
{
	String title;
	int distance;
	String tags;
	double longitude;
	double latitude;
	SearchResult()
	{
		title = "";
		tags = "";
	}
}
