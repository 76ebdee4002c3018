/*
 * Adds a text watermark to the loaded OFD package and returns the rebuilt zip bytes. Each
 * character of watermark is replaced by its glyph string from a properties table read as UTF-8
 * from getTtfFile(). That table is loaded lazily once and shared by every instance until reloadTTF
 * clears it. The glyph strings are joined with spaces and passed to watermark.
 */
package cn.com.brivotia.netseal.ofd.handler;

import cn.com.brivotia.netseal.common.exceptions.runtime.NetSealRuntimeException;
import cn.com.brivotia.netseal.common.util.FileUtil;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class WatermarkHandler extends BaseHandler {
	private static Properties glyphTable = null;

	private static Object lock = new Object();

	/**
	 * The table is assigned to glyphTable only after it has fully loaded, so a failed read leaves
	 * it null and the next call tries again.
	 */
	private void loadTTF() throws Exception {
		if (glyphTable == null) {
			synchronized (lock) {
				if (glyphTable == null) {
					if (!FileUtil.checkPath(getTtfFile())) {
						throw new NetSealRuntimeException(80060032, "文件不存在 " + getTtfFile());
					}
					InputStreamReader insr = null;
					try {
						insr = new InputStreamReader(new FileInputStream(getTtfFile()), "utf-8");
						Properties table = new Properties();
						table.load(insr);
						glyphTable = table;
					} finally {
						if (insr != null) {
							insr.close();
						}
					}
				}
			}
		}
	}

	public void reloadTTF() {
		synchronized (lock) {
			glyphTable = null;
		}
	}

	@Override
	public byte[] handle() throws Exception {
		loadAndCheckOfd();

		Properties table;
		// Loading and taking the reference under the lock means a concurrent reloadTTF cannot null
		// the table between these two steps.
		synchronized (lock) {
			loadTTF();
			table = glyphTable;
		}
		String glyphs = "";
		for (char c : watermark.toCharArray()) {
			String key = String.valueOf(c);
			String value = table.getProperty(key);
			if (null == value) {
				throw new NetSealRuntimeException(80060032, "字形文件中找不到字符 " + key);
			}
			// For "AB" with glyph values g1 and g2, glyphs becomes "g1 g2 ", ending with a space.
			glyphs = glyphs + value + " ";
		}
		watermark(glyphs);

		return ofdUtil.writeZip();
	}
}
