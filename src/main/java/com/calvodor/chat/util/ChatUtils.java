package com.calvodor.chat.util;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ChatUtils {
	/** A client id for a new message, unique everywhere. */
	public static String createMsgSerialNum() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** The last segment of a path. */
	public static String getFileName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** A comma separated list, without empty items. */
	public static List<String> splitString(String str) {
		List<String> list = new ArrayList<String>();
		if (str != null) {
			for (String s : str.split(",")) {
				if (!s.trim().isEmpty()) {
					list.add(s.trim());
				}
			}
		}
		return list;
	}
}
