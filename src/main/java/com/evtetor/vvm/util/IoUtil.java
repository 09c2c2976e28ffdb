/*
 * Reads a whole stream as text in the platform default charset.
 */
package com.evtetor.vvm.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class IoUtil {
	
	private IoUtil() {
	}
	
	public static String readString(InputStream inputStream) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
	    StringBuilder jsonStringBuilder = new StringBuilder();
	    String line;
	    while ((line = reader.readLine()) != null) {
	    	jsonStringBuilder.append(line);
	    	// Every line, the last included, gets CRLF, so "a\nb" becomes "a\r\nb\r\n"; the stream
	    	// is not closed here.
	    	jsonStringBuilder.append("\r\n");
	    }
	    
	    return jsonStringBuilder.toString();
	}
}
