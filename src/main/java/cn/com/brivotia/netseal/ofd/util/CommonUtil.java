package cn.com.brivotia.netseal.ofd.util;

import java.util.ArrayList;
import java.util.List;

/**
 * OFD 通用工具类
 */
public class CommonUtil {

	/**
	 * 展开 DeltaX/DeltaY, "g N v" 表示 N 个 v, 按 ctm 缩放, 得到 codeText.length()-1 个间距, 不足时重复最后一个
	 */
	public static float[] StringToFloat(String[] deltas, String codeText, float ctm) {
		List<Float> values = new ArrayList<Float>();
		for (int i = 0; i < deltas.length; i++) {
			if ("g".equals(deltas[i])) {
				int count = Integer.parseInt(deltas[i + 1]);
				float value = Float.parseFloat(deltas[i + 2]);
				for (int j = 0; j < count; j++) {
					values.add(value);
				}
				i += 2;
			} else if (!deltas[i].isEmpty()) {
				values.add(Float.parseFloat(deltas[i]));
			}
		}

		float[] result = new float[Math.max(codeText.length() - 1, 0)];
		for (int i = 0; i < result.length && !values.isEmpty(); i++) {
			result[i] = values.get(Math.min(i, values.size() - 1)) * ctm;
		}
		return result;
	}

	/**
	 * 是否为汉字
	 */
	public static boolean isChinese(char c) {
		return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
	}

	/**
	 * 以 "/" 开头的路径为包内绝对路径, 否则相对于 base 所在的目录
	 */
	public static String convertPath(String path, String base) {
		if (path.startsWith("/")) {
			return path.substring(1);
		}
		return base.substring(0, base.lastIndexOf("/") + 1) + path;
	}
}
