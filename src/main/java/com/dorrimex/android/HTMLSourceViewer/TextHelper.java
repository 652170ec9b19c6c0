/*
 * Reads the whole body of an HTTP response as text, one line at a time, and rejoins the lines with
 * '\n'. The stream is closed whether reading succeeds or throws.
 */
package com.dorrimex.android.HTMLSourceViewer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;

public class TextHelper {

	/**
	 * Returns the whole body of the response, each line followed by '\n'.
	 */
	public static String GetText(HttpResponse response) throws IOException {
		// No charset is passed, so the bytes are decoded with the platform default charset.
		BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		try {
			String line;
			StringBuilder buffer = new StringBuilder();
			// readLine removes "\r\n", "\n" or "\r", so every line ends with '\n' here, including
			// a last line that had no line end.
			while ((line = in.readLine()) != null)
				buffer.append(line).append('\n');
			return buffer.toString();
		} finally {
			in.close();
		}
	}
}
