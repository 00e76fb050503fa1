/*
 * Reads the whole body at a URL as UTF-8 text, one line at a time.
 */
package common;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

public class URLManage {

	/** 读取该地址的内容 */
	public static String readURL(String url) throws Exception {
		StringBuffer sb = new StringBuffer();
		BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"));
		try {
			String line;
			// Every line gets a trailing "\n", including the last one, so an empty body returns
			// "".
			while ((line = in.readLine()) != null)
				sb.append(line).append("\n");
		} finally {
			in.close();
		}
		return sb.toString();
	}
}
