/*
 * Base64-encodes the UTF-8 bytes of a string, independent of the platform charset.
 */
package cn.com.brivotia.netseal.common.util;

import java.nio.charset.StandardCharsets;

/**
 * 字符串工具类
 */
public class StringUtil {

	public static String base64Encode(String str) {
		return Base64.encode(str.getBytes(StandardCharsets.UTF_8));
	}
}
