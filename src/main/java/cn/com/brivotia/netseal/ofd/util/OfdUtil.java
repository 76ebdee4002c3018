/*
 * Holds an OFD zip package in memory as a map from entry name to bytes, so handlers can read,
 * replace, add and delete parts and then rebuild the zip. loadZip fills the map, getFileByte and
 * getDocument read from it, writeEntry and removeEntry change it, and writeZip serializes it in
 * map order. A name may be given with or without a leading slash, and both forms address the same
 * entry. getPageSize reports only what the latest convertPage call counted.
 */
package cn.com.brivotia.netseal.ofd.util;

import cn.com.brivotia.netseal.common.exceptions.runtime.NetSealRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * 内存中的 OFD 包 (zip), 保持条目顺序
 */
public class OfdUtil {

	/**
	 * Keys never start with a slash; insertion order is the order writeZip emits, and overwriting
	 * an existing key keeps its original position while new keys go last.
	 */
	private Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();

	private int pageSize;

	public void loadZip(byte[] zipData) throws IOException {
		// Clearing first makes a reload replace the package instead of merging into it; if the zip
		// repeats a name, the later entry's bytes win.
		entries.clear();
		ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipData));
		try {
			for (ZipEntry entry = zis.getNextEntry(); null != entry; entry = zis.getNextEntry()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				for (int n = zis.read(buf); n != -1; n = zis.read(buf)) {
					out.write(buf, 0, n);
				}
				entries.put(entry.getName(), out.toByteArray());
			}
		} finally {
			zis.close();
		}
	}

	public byte[] writeZip() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(out);
		for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
			zos.putNextEntry(new ZipEntry(entry.getKey()));
			zos.write(entry.getValue());
			zos.closeEntry();
		}
		zos.close();
		return out.toByteArray();
	}

	public Set<String> getEntrySet() {
		// Returns a copy, so callers may call removeEntry while iterating over it.
		return new LinkedHashSet<String>(entries.keySet());
	}

	public byte[] getFileByte(String name) {
		byte[] data = entries.get(entryName(name));
		if (null == data) {
			throw new NetSealRuntimeException(80060032, "OFD文档中找不到文件: " + name);
		}
		return data;
	}

	public void removeEntry(String name) {
		entries.remove(entryName(name));
	}

	public void writeEntry(String name, byte[] data) {
		entries.put(entryName(name), data);
	}

	public void writeEntry(String name, Document document) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputFormat format = new OutputFormat();
		format.setEncoding("UTF-8");
		XMLWriter writer = new XMLWriter(out, format);
		writer.write(document);
		writer.close();
		// The serialized bytes are stored, not the Document, so later edits to that Document are
		// not seen until it is written again.
		writeEntry(name, out.toByteArray());
	}

	/**
	 * 每次都重新解析, 内存中新建的文档需写入后再读出, ofd: 前缀的 XPath 才能生效
	 */
	public Document getDocument(String name) throws Exception {
		SAXReader reader = new SAXReader();
		// External entities and external DTDs are not loaded, so parsing uses only the entry's own
		// bytes.
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return reader.read(new ByteArrayInputStream(getFileByte(name)));
	}

	/**
	 * 页码 (从1开始, 按 Document.xml 中的顺序) 与 ofd:Page 节点的对应关系
	 */
	public Map<Integer, Element> convertPage(Document documentXml) {
		Map<Integer, Element> pageMap = new LinkedHashMap<Integer, Element>();
		List pages = documentXml.selectNodes("/ofd:Document/ofd:Pages/ofd:Page");
		for (int i = 0; i < pages.size(); i++) {
			pageMap.put(i + 1, (Element) pages.get(i));
		}
		// Side effect: getPageSize returns 0 until this has run, and afterwards the count from the
		// latest call.
		pageSize = pageMap.size();
		return pageMap;
	}

	public int getPageSize() {
		return pageSize;
	}

	/**
	 * OFD.xml 中 DocRoot 所在的目录, 如 Doc_0
	 */
	public String getDocDirName() throws Exception {
		String docRoot = entryName(getDocument("OFD.xml").selectSingleNode("/ofd:OFD/ofd:DocBody/ofd:DocRoot").getText().trim());
		// For DocRoot "Doc_0/Document.xml" this gives "Doc_0"; a DocRoot with no slash gives an
		// empty string, since lastIndexOf returns -1 and Math.max lifts it to 0.
		return docRoot.substring(0, Math.max(docRoot.lastIndexOf("/"), 0));
	}

	private String entryName(String name) {
		// Only one leading slash is removed, so "/Doc_0/x" and "Doc_0/x" map to the same key.
		return name.startsWith("/") ? name.substring(1) : name;
	}
}
