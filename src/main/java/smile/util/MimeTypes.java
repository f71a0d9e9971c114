/*
 * Content type of a file by its extension, for the Content-Type of an upload and of a multipart
 * part. A few types the client sends are listed here; the rest come from the JDK's table, and an
 * unknown extension gives application/octet-stream.
 */
package smile.util;

import java.io.File;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class MimeTypes {

	private static final Map<String, String> TYPES = new HashMap<>();

	static {
		TYPES.put("eml", "message/rfc822");
		TYPES.put("3gp", "video/3gpp");
		TYPES.put("amr", "audio/amr");
		TYPES.put("heic", "image/heic");
	}

	private MimeTypes() {}

	public static String get(File file) {
		String name = file.getName();
		int n = name.lastIndexOf('.');
		String type = n == -1 ? null : TYPES.get(name.substring(n + 1).toLowerCase(Locale.ROOT));
		if (type == null) type = URLConnection.guessContentTypeFromName(name);
		return type != null ? type : "application/octet-stream";
	}
}
