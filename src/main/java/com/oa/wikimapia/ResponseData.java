/*
 * Result of an HTTP request, holding text or raw bytes, where an empty error means success.
 */
package com.oa.wikimapia;

import java.io.ByteArrayOutputStream;

public class ResponseData{
	ByteArrayOutputStream bytes;
	String text="";
	String error="";

	ResponseData() {}
}
