/*
 * Builds an OFD stamp signature and text watermarks inside an OFD package held by ofdUtil. Callers
 * set the package bytes, the seal data and size, and a placement mode through setXY, setText or
 * qfz. They then call loadAndCheckOfd, which parses OFD.xml, the document root file and the page
 * map that every later step reads. sign checks the placement, picks a Sign_N directory from the
 * MaxSignId in Signatures.xml, writes Seal.esl and a Signature.xml that digests the package
 * entries, asks the Signer for the signed value, and registers the signature in Signatures.xml.
 * watermark adds a font resource and background text layers to each page that has content.
 */
package cn.com.brivotia.netseal.ofd.handler;

import cn.com.brivotia.netseal.common.exceptions.runtime.NetSealRuntimeException;
import cn.com.brivotia.netseal.common.util.Base64;
import cn.com.brivotia.netseal.ofd.enmu.PoistionEnum;
import cn.com.brivotia.netseal.ofd.signer.Signer;
import cn.com.brivotia.netseal.ofd.util.CommonUtil;
import cn.com.brivotia.netseal.ofd.util.OfdUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * OFD签章核心类
 */
public class BaseHandler {

	/**
	 * Holds the loaded package; entries read and written through it during sign and watermark go
	 * to this same instance.
	 */
	protected OfdUtil ofdUtil = new OfdUtil();

	protected int pageNo;
	/**
	 * Defaults to page 1; setPageNo replaces it with a one-element array.
	 */
	protected int[] pageNos = { 1 };

	protected Signer signer;

	/**
	 * Placement mode; setXY, setText and qfz each overwrite it, so the last of them called decides
	 * how sign validates.
	 */
	protected PoistionEnum position = PoistionEnum.XY;

	protected byte[] sealData;

	protected String signDirPath;

	protected byte[] signedData;

	// 签章在 ofd 页面上的位置
	protected float x = -1f;
	/**
	 * -1 means no coordinate was given; watermark then centres the text horizontally.
	 */
	protected float y = -1f;

	protected String text;
	/**
	 * Must be set true elsewhere before sign when the mode is TEXT, or sign throws.
	 */
	protected boolean hasFindText;
	protected List signParamList = new ArrayList();
	protected int qfzMode;
	protected Map<Integer, Float> sealMap;

	protected boolean clip;

	protected float clipx;
	protected float clipWidth;

	// 印章图宽高
	protected int width;
	protected int height;

	/**
	 * Page number (starting at 1) to page Element, filled by loadAndCheckOfd; getBoundary and sign
	 * look pages up by number.
	 */
	protected Map pageElementMap;
	protected Document ofdDocument;
	protected Document documentDocument;

	/**
	 * Default only; loadAndCheckOfd replaces it with the directory reported by ofdUtil.
	 */
	protected String docDirName = "Doc_0";

	protected String watermark;
	protected String ttfFile;
	protected int[] rgb = { 200, 200, 200 };
	protected int rotation;
	protected int lineNum = 1;
	protected int fontSize = 10;
	protected byte[] ofdData;

	public BaseHandler() {
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;

		// Keeps the single-page array in step with pageNo so both describe the same page.
		this.pageNos = new int[] { pageNo };
	}

	public void setSigner(Signer signer) {
		this.signer = signer;
	}

	/**
	 * Holds a value only after sign has run; before that it is null.
	 */
	public byte[] getToSignData() {
		return signedData;
	}

	public void setSealSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getSealWidth() {
		return width;
	}

	public int getSealHeight() {
		return height;
	}

	public void setSealData(byte[] sealData) {
		this.sealData = sealData;
	}

	public byte[] getSealData() {
		return sealData;
	}

	public Signer getSigner() {
		return signer;
	}

	public String getSignDirPath() {
		return signDirPath;
	}

	public void setXY(float x, float y) {
		position = PoistionEnum.XY;
		this.x = x;
		this.y = y;
	}

	public void setWatermark(String watermark) {
		this.watermark = watermark;
	}

	public void setText(String text) {
		position = PoistionEnum.TEXT;
		this.text = text;
	}

	public void qfz(int qfzMode) {
		position = PoistionEnum.QFZ;
		this.qfzMode = qfzMode;
	}

	public String getTtfFile() {
		return ttfFile;
	}

	public void setTtfFile(String ttfFile) {
		this.ttfFile = ttfFile;
	}

	public int[] getRgb() {
		return rgb;
	}

	public void setRgb(int[] rgb) {
		this.rgb = rgb;
	}

	public int getRotation() {
		return rotation;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public int getLineNum() {
		return lineNum;
	}

	public void setLineNum(int lineNum) {
		this.lineNum = lineNum;
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public byte[] getOfdData() {
		return ofdData;
	}

	public void setOfdData(byte[] ofdData) {
		this.ofdData = ofdData;
	}

	public byte[] handle() throws Exception {
		return null;
	}

	/**
	 * <p>
	 * 加载OFD文档并检查是否合法
	 * </p>
	 */
	public void loadAndCheckOfd() throws Exception {
		// Must run before getBoundary, sign or watermark, since all three read the documents, page
		// map and directory name set here.
		ofdUtil.loadZip(ofdData);

		ofdDocument = ofdUtil.getDocument("OFD.xml");

		Element documentElement = (Element) ofdDocument.selectSingleNode("/ofd:OFD/ofd:DocBody/ofd:DocRoot");
		if (null == documentElement) {
			throw new NetSealRuntimeException(80060032,
					"OFD.xml 文件中找不到节点/ofd:OFD/ofd:DocRoot");
		}

		// The DocRoot text is the path of the document root file inside the package; that document
		// supplies the page list and the default PhysicalBox.
		documentDocument = ofdUtil.getDocument(documentElement.getTextTrim());

		pageElementMap = ofdUtil.convertPage(documentDocument);

		docDirName = ofdUtil.getDocDirName();
	}

	/**
	 * 获取指定对象绘制的位置
	 */
	public String getBoundary(Element objectRefEle, String pageRef, String documentPath) throws Exception {
		String objectRefID = objectRefEle.getTextTrim();
		String boundary = null;

		// Assumes page keys run contiguously from 1 to size; a gap would give a null page and a
		// NullPointerException.
		for (int j = 0; j < pageElementMap.size(); j++) {
			Element pageEle = (Element) pageElementMap.get(j + 1);
			if (!pageEle.attribute("ID").getValue().equals(pageRef)) {
				continue;
			}
			String baseLoc = pageEle.attribute("BaseLoc").getValue();
			baseLoc = CommonUtil.convertPath(baseLoc, docDirName + "/");

			Document contentXml = ofdUtil.getDocument(baseLoc);
			List layerNodes = contentXml.selectNodes("/ofd:Page/ofd:Content/ofd:Layer/ofd:TextObject");

			// Keeps scanning after a match, so if several TextObjects share the ID the last one's
			// Boundary wins; only TextObjects directly under a Layer are searched, and null is
			// returned when none match.
			for (int k = 0; k < layerNodes.size(); k++) {
				Element textObjectEle = (Element) layerNodes.get(k);
				if (textObjectEle.attribute("ID").getValue().equals(objectRefID)) {
					boundary = textObjectEle.attributeValue("Boundary");
				}
			}
		}

		return boundary;
	}

	/**
	 * <p>
	 * 完成OFD的替换，生成待签名的摘要
	 * </p>
	 *
	 */
	public void sign(List signParamList) throws Exception {
		// In TEXT mode the keyword must have been located before signing.
		if (position == PoistionEnum.TEXT && !hasFindText) {
			throw new NetSealRuntimeException(80060032, "找不到关键字: " + text);
		}

		// x,y 坐标需要校验
		if (position == PoistionEnum.XY) {
			Element physicalBoxElement = (Element) documentDocument
					.selectSingleNode("/ofd:Document/ofd:CommonData/ofd:PageArea/ofd:PhysicalBox");
			if (null == physicalBoxElement) {
				throw new NetSealRuntimeException(80060032,
						"在文件" + documentDocument.getPath()
								+ "中找不到节点 /ofd:Document/ofd:CommonData/ofd:PageArea/ofd:PhysicalBox");
			}
			String physicalBox = physicalBoxElement.getTextTrim();

			// A page's own Area/PhysicalBox overrides the document-wide default read above.
			Element pageElement = (Element) pageElementMap.get(pageNo);
			// 如果页面中有Area/PhysicalBox属性
			String pagePath = pageElement.attributeValue("BaseLoc");

			pagePath = CommonUtil.convertPath(pagePath, docDirName + "/");

			Document pageDocument = ofdUtil.getDocument(pagePath);
			Element pagePhysicalBoxElement = (Element) pageDocument
					.selectSingleNode("/ofd:Page/ofd:Area/ofd:PhysicalBox");
			if (null != pagePhysicalBoxElement) {
				physicalBox = pagePhysicalBoxElement.getTextTrim();
			}

			// PhysicalBox is "x y width height" separated by single spaces; fields 2 and 3 give
			// the page size.
			String[] physicalBoxs = physicalBox.split(" ");
			float physicalWidth = Float.parseFloat(physicalBoxs[2]);
			float physicalHeight = Float.parseFloat(physicalBoxs[3]);

			int sealWidth = getSealWidth();
			int sealHeight = getSealHeight();
			// The whole seal must fit on the page: for a box "0 0 210 297" and a 40x40 seal, x
			// must lie in 0..170 and y in 0..257.
			if (x > physicalWidth - sealWidth || x < 0) {
				throw new NetSealRuntimeException(80060032, "签章 x坐标超出页面范围");
			}
			if (y > physicalHeight - sealHeight || y < 0) {
				throw new NetSealRuntimeException(80060032, "签章 y 坐标超出页面范围");
			}
		}

		Element signaturesElement = (Element) ofdDocument.selectSingleNode("/ofd:OFD/ofd:DocBody/ofd:Signatures");
		String signaturesPath = null;
		// Stays "1" when there is no Signatures.xml or it has no MaxSignId; it becomes both the
		// stamp annotation ID and the N of the Sign_N directory.
		String maxSignId = "1";

		// 说明还没创建过 Signatures.xml
		if (null == signaturesElement) {
			// First signature goes to Sign_0, matching the MaxSignId of 1 written further down.
			signDirPath = docDirName + "/Signs/Sign_0";
		} else {
			signaturesPath = signaturesElement.getTextTrim();
			// Passes an empty prefix when the stored path already begins with the document
			// directory, otherwise docDirName plus a slash.
			signaturesPath = CommonUtil.convertPath(signaturesPath, signaturesPath.startsWith(docDirName) ? "" : docDirName + "/");

			Document signaturesDocument = ofdUtil.getDocument(signaturesPath);
			Element maxSignIdEle = (Element) signaturesDocument.selectSingleNode("/ofd:Signatures/ofd:MaxSignId");
			if (null != maxSignIdEle) {
				maxSignId = maxSignIdEle.getTextTrim();
			}

			// MaxSignId 3 gives Sign_2; the registration step at the end then stores ID 3 and
			// raises MaxSignId to 4, so the next call uses Sign_3.
			signDirPath = docDirName + "/Signs/Sign_" + (Integer.parseInt(maxSignId) - 1);
		}

		// OFD.xml is rewritten with the Signatures reference before the digests below, so its
		// digest covers that reference.
		if (null == signaturesElement) {
			Element docBody = (Element) ofdDocument.selectSingleNode("/ofd:OFD/ofd:DocBody");
			signaturesElement = docBody.addElement("ofd:Signatures");
			signaturesElement.addText("/" + docDirName + "/Signatures.xml");

			ofdUtil.writeEntry("OFD.xml", ofdDocument);
		}

		// 签名目录下的印章文件
		ofdUtil.writeEntry(signDirPath + "/Seal.esl", sealData);
		// 签名目录下的签名文件
		Document signatureDocument = DocumentHelper.createDocument();
		signatureDocument.setXMLEncoding("UTF-8");
		Element signatureEle = signatureDocument.addElement("ofd:Signature");
		signatureEle.addNamespace("ofd", "http://www.ofdspec.org/2016");

		Element signedInfo = signatureEle.addElement("ofd:SignedInfo");
		Element provider = signedInfo.addElement("ofd:Provider");

		provider.addAttribute("ProviderName", signer.getProviderName());
		provider.addAttribute("Company", signer.getCompany());
		provider.addAttribute("Version", signer.getVersion());

		String signatureMethod = signer.getSignMethod();
		signedInfo.addElement("ofd:SignatureMethod").addText(signatureMethod);

		String signatureDateTime = signer.getSignDateTime();
		signedInfo.addElement("ofd:SignatureDateTime").addText(signatureDateTime);

		Element references = signedInfo.addElement("ofd:References");
		references.addAttribute("CheckMethod", signer.getDigestMethod());

		// Digests every entry present at this point except directories, Signatures.xml and each
		// SignedValue.dat or Signature.xml, earlier signatures' included, since those change as
		// signing proceeds.
		Set<String> entrySet = ofdUtil.getEntrySet();
		for (String fileName : entrySet) {
			if (fileName.contains("Signatures.xml") || fileName.endsWith("/") || fileName.contains("SignedValue.dat")
					|| fileName.contains("Signature.xml")) {
				continue;
			}
			Element reference = references.addElement("ofd:Reference");
			reference.addAttribute("FileRef", "/" + fileName);

			byte[] fileData = ofdUtil.getFileByte(fileName);
			// Each digest comes from the Signer's hash and is stored Base64 encoded; FileRef is
			// the entry name with a leading slash.
			byte[] digestData = signer.getHashData(fileData);

			String code = Base64.encode(digestData);
			Element checkValue = reference.addElement("ofd:CheckValue");
			checkValue.addText(code);
		}

		// Iterates the parameter, not the field of the same name; each item must be a float[]
		// whose [0] is a page number key, [1] and [2] the stamp x and y.
		for (Iterator iterator = signParamList.iterator(); iterator.hasNext();) {
			Object obj = iterator.next();

			float[] arr = (float[]) obj;

			// The float page number is cast to int and autoboxed so it matches the Integer keys of
			// pageElementMap.
			String pageRef = ((Element) pageElementMap.get((int) arr[0])).attributeValue("ID");

			// Arrays other than length 3 are read as carrying a clip rectangle in [3] to [6];
			// width and height always come from the seal size.
			if (arr.length != 3) {
				Element stampAnnot = signedInfo.addElement("ofd:StampAnnot");
				stampAnnot.addAttribute("PageRef", pageRef).addAttribute("ID", maxSignId)
						.addAttribute("Boundary", arr[1] + " " + arr[2] + " " + width + " " + height)
						.addAttribute("Clip", arr[3] + " " + arr[4] + " " + arr[5] + " " + arr[6]);
			} else {
				Element stampAnnot = signedInfo.addElement("ofd:StampAnnot");
				stampAnnot.addAttribute("PageRef", pageRef).addAttribute("ID", maxSignId)
						.addAttribute("Boundary", arr[1] + " " + arr[2] + " " + width + " " + height);
			}
		}

		Element seal = signedInfo.addElement("ofd:Seal");
		Element baseLoc = seal.addElement("ofd:BaseLoc");
		baseLoc.addText("/" + signDirPath + "/Seal.esl");

		Element signedValue = signatureEle.addElement("ofd:SignedValue");
		signedValue.addText("/" + signDirPath + "/SignedValue.dat");

		// Signature.xml must be written before getStampData, which receives ofdUtil and the sign
		// directory.
		ofdUtil.writeEntry(signDirPath + "/Signature.xml", signatureDocument);

		signedData = signer.getStampData(signDirPath, ofdUtil);
		// The same bytes are kept in signedData for getToSignData.
		ofdUtil.writeEntry(signDirPath + "/SignedValue.dat", signedData);

		Document signaturesDocument = null;

		// 写入 Signatures.xml
		if (null == signaturesPath) {
			signaturesPath = docDirName + "/Signatures.xml";
			signaturesDocument = DocumentHelper.createDocument();
			signaturesDocument.setXMLEncoding("UTF-8");
			Element sigRoot = signaturesDocument.addElement("ofd:Signatures");
			sigRoot.addNamespace("ofd", "http://www.ofdspec.org/2016");
			Element maxSignIdEle = sigRoot.addElement("ofd:MaxSignId");
			maxSignIdEle.addText("1");

			ofdUtil.writeEntry(signaturesPath, signaturesDocument);
		}

		// Re-read through ofdUtil so the new and existing cases use the same path from here on.
		signaturesDocument = ofdUtil.getDocument(signaturesPath);
		Element signaturesNode = (Element) signaturesDocument.selectSingleNode("/ofd:Signatures");

		Element maxIdNode = (Element) signaturesDocument.selectSingleNode("/ofd:Signatures/ofd:MaxSignId");
		String maxId = maxIdNode.getTextTrim();

		Element signature = signaturesNode.addElement("ofd:Signature");
		signature.addAttribute("ID", maxId);
		signature.addAttribute("BaseLoc", "/" + signDirPath + "/Signature.xml");

		// Bumped after registering so the next sign call writes to the following Sign_N directory.
		maxIdNode.setText(String.valueOf((Integer.parseInt(maxId) + 1)));

		ofdUtil.writeEntry(signaturesPath, signaturesDocument);
	}

	/**
	 * Glyphs is the glyph index text written into each CGTransform for the watermark string; the
	 * watermark field, fontSize, rotation, rgb and lineNum must be set first.
	 */
	public void watermark(String glyphs) throws Exception {
		Element physicalBoxElement = (Element) documentDocument
				.selectSingleNode("/ofd:Document/ofd:CommonData/ofd:PageArea/ofd:PhysicalBox");
		if (null == physicalBoxElement) {
			throw new NetSealRuntimeException(80060032,
					"在文件" + documentDocument.getPath()
							+ "中找不到节点 /ofd:Document/ofd:CommonData/ofd:PageArea/ofd:PhysicalBox");
		}
		String physicalBox = physicalBoxElement.getTextTrim();

		Element publicResElement = (Element) documentDocument
				.selectSingleNode("/ofd:Document/ofd:CommonData/ofd:PublicRes");

		Document publicResDocument = null;

		String publicResPath = docDirName + "/";

		// Without a PublicRes, creates PublicRes.xml, links it from CommonData and rewrites
		// docDirName/Document.xml so the new font resource can be found.
		if (null == publicResElement) {
			publicResDocument = DocumentHelper.createDocument();
			publicResDocument.setXMLEncoding("UTF-8");
			Element resRoot = publicResDocument.addElement("ofd:Res");
			resRoot.addNamespace("ofd", "http://www.ofdspec.org/2016");
			resRoot.addAttribute("BaseLoc", "Res");

			ofdUtil.writeEntry(docDirName + "/PublicRes.xml", publicResDocument);

			Element commonDataElement = (Element) documentDocument.selectSingleNode("/ofd:Document/ofd:CommonData");
			if (null == commonDataElement) {
				throw new NetSealRuntimeException(80060032,
						"在文件" + documentDocument.getPath()
								+ "中找不到节点 /ofd:Document/ofd:CommonData");
			}
			publicResElement = commonDataElement.addElement("ofd:PublicRes");
			publicResElement.addText("PublicRes.xml");

			ofdUtil.writeEntry(docDirName + "/Document.xml", documentDocument);

			publicResPath += "PublicRes.xml";
			publicResDocument = ofdUtil.getDocument(docDirName + "/PublicRes.xml");
		} else {
			publicResPath += publicResElement.getTextTrim();
			publicResDocument = ofdUtil.getDocument(publicResPath);
		}

		Element fontElement = null;

		List fontsElementList = publicResDocument.selectNodes("/ofd:Res/ofd:Fonts");
		if (null != fontsElementList && fontsElementList.size() != 0) {
			// Each call appends another Font with ID 99, which every watermark TextObject below
			// refers to.
			fontElement = ((Element) fontsElementList.get(0)).addElement("ofd:Font");
		} else {
			Element resElement = (Element) publicResDocument.selectSingleNode("/ofd:Res");
			Element fontsElement = resElement.addElement("ofd:Fonts");
			fontElement = fontsElement.addElement("ofd:Font");
		}
		fontElement.addAttribute("ID", "99");
		fontElement.addAttribute("FontName", "仿宋");

		ofdUtil.writeEntry(publicResPath, publicResDocument);

		Set pageElementSet = pageElementMap.keySet();

		for (Iterator iterator = pageElementSet.iterator(); iterator.hasNext();) {
			Object key = iterator.next();

			Element pageElement = (Element) pageElementMap.get(key);
			// 如果页面中有Area/PhysicalBox属性
			String pagePath = pageElement.attributeValue("BaseLoc");

			pagePath = CommonUtil.convertPath(pagePath, docDirName + "/");

			Document pageDocument = ofdUtil.getDocument(pagePath);
			Element contentElement = (Element) pageDocument.selectSingleNode("/ofd:Page/ofd:Content");
			if (null == contentElement) {
				// Pages without a Content element get no watermark.
				continue;
			}

			Element pagePhysicalBoxElement = (Element) pageDocument
					.selectSingleNode("/ofd:Page/ofd:Area/ofd:PhysicalBox");
			if (null != pagePhysicalBoxElement) {
				physicalBox = pagePhysicalBoxElement.getTextTrim();
			}

			String[] physicalBoxs = physicalBox.split(" ");
			// These results are discarded; the parse throws NumberFormatException if the first two
			// fields are not numbers.
			Float.parseFloat(physicalBoxs[0]);
			Float.parseFloat(physicalBoxs[1]);
			float physicalWidth = Float.parseFloat(physicalBoxs[2]);
			float physicalHeight = Float.parseFloat(physicalBoxs[3]);

			// x and y are checked only against the page size, not the text length; y is the value
			// left by any earlier line.
			if (x > physicalWidth) {
				throw new NetSealRuntimeException(80060032, "水印 x坐标超出页面范围");
			}
			if (y > physicalHeight) {
				throw new NetSealRuntimeException(80060032, "水印 y 坐标超出页面范围");
			}
			// Spreads lines evenly: height 297 with lineNum 2 gives lineSpace 99, so lines sit at
			// y 99 and 198.
			float lineSpace = physicalHeight / (lineNum + 1);

			for (int i = 1; i <= lineNum; i++) {

				// Overwrites the field y, so after the first line y is no longer -1 and later
				// pages and calls see the last line's value.
				y = lineSpace * i;

				Element backgroundElement = contentElement.addElement("ofd:Layer");
				backgroundElement.addAttribute("Type", "Background");

				float boundaryX = 0;
				float boundaryY = 0;
				float boundaryW = physicalWidth;
				float boundaryH = physicalHeight;

				char[] c = watermark.toCharArray();
				// Approximate text length in page units: 4 characters at fontSize 10 give 40.
				float l = c.length * fontSize;
				double alpha = rotation * Math.PI / 180;

				// Shifts the start back by half the rotated length so the text centres on the
				// line: width 210, length 40, rotation 30 degrees gives 105 - 20*0.866, about
				// 87.7, and y 99 gives 99 - 20*0.5 = 89.
				float textX = x == -1 ? physicalWidth / 2 - l / 2 * (float) Math.cos(alpha) : x;
				float textY = y == -1 ? physicalHeight / 2 - l / 2 * (float) Math.sin(alpha)
						: y - l / 2 * (float) Math.sin(alpha);

				float cos = (float) Math.cos(alpha) * fontSize;
				float sin = (float) Math.sin(alpha) * fontSize;
				float sinN = -1 * sin;

				// The matrix rotates by the given angle and scales by fontSize, which is why Size
				// is 1; the last two values place the text start.
				String ctm = cos + " " + sin + " " + sinN + " " + cos + " " + textX + " " + textY;
				// The boundary spans the whole page, so the rotated text is not clipped.
				String StrBoundary = boundaryX + " " + boundaryY + " " + boundaryW + " " + boundaryH;
				Element textObjElement = backgroundElement.addElement("ofd:TextObject");

				textObjElement.addAttribute("Boundary", StrBoundary);
				textObjElement.addAttribute("CTM", ctm);

				textObjElement.addAttribute("Font", "99");
				textObjElement.addAttribute("Size", "1");
				textObjElement.addAttribute("LineWidth", "0.02");
				textObjElement.addAttribute("Stroke", "true");

				String textColor = rgb[0] + " " + rgb[1] + " " + rgb[2];

				Element fillElement = textObjElement.addElement("ofd:FillColor");
				fillElement.addAttribute("Value", textColor);

				Element strokeElement = textObjElement.addElement("ofd:StrokeColor");
				strokeElement.addAttribute("Value", textColor);

				Element transElement = textObjElement.addElement("ofd:CGTransform");
				transElement.addAttribute("CodePosition", "0");
				// Code and glyph counts both use the string length, assuming one glyph per
				// character of the watermark.
				transElement.addAttribute("CodeCount", String.valueOf(watermark.length()));
				transElement.addAttribute("GlyphCount", String.valueOf(watermark.length()));
				Element glyphsElement = transElement.addElement("ofd:Glyphs");
				glyphsElement.addText(glyphs);

				Element textCodeElement = textObjElement.addElement("ofd:TextCode");
				textCodeElement.addAttribute("DeltaX", "1");
				textCodeElement.addAttribute("X", "0");
				textCodeElement.addAttribute("Y", "0");
				textCodeElement.addText(watermark);

				// Rewritten after every line; the last write holds all lines added to that page.
				ofdUtil.writeEntry(pagePath, pageDocument);
			}
		}

	}

	/**
	 * Returns width in image units per page, not a fraction: imageWidth 300 over 4 pages maps keys
	 * 1 to 4 to 75 each; 0 pages gives an empty map, and a negative count makes the HashMap
	 * constructor throw.
	 */
	public Map<Integer, Float> getPerPagePercent(int pageNo, int imageWidth) {
		Map<Integer, Float> map = new HashMap<Integer, Float>(pageNo);
		float perPageWidth = getPerPageWidth(imageWidth, pageNo);
		for (int i = 1; i <= pageNo; i++) {
			map.put(i, perPageWidth);
		}
		return map;
	}

	private float getPerPageWidth(int width, int pagesOfNumber) {
		// Float division keeps the remainder: 100 over 3 gives about 33.33.
		return (float) width / pagesOfNumber;
	}
}
