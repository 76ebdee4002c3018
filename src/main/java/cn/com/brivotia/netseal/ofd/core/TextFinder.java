/*
 * Locates a search string in the text of one OFD page content document and turns each match into a
 * seal placement point. parseContentDoc must run first. It walks each TextObject, appends its
 * TextCode strings to pageStr, and stores per-character X and Y arrays plus the object's inclusive
 * index range in a TextObjectInfo. find then maps the first and last character of each match back
 * to those arrays. setSeal supplies the seal width and height used to centre the seal on the
 * match.
 */
package cn.com.brivotia.netseal.ofd.core;

import cn.com.brivotia.netseal.ofd.handler.entity.Position;
import cn.com.brivotia.netseal.ofd.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class TextFinder {
	private Document contentDoc;
	private List<TextObjectInfo> textObjectInfos = new ArrayList<>();
	private List<Position> positions = new ArrayList<Position>();

	/**
	 * All characters of the page in document order; pageIndexStart, pageIndexEnd and the match
	 * indices in find all index into this string.
	 */
	private StringBuilder pageStr = new StringBuilder();
	// 判断是否为横格,1为横格，2为竖格
	private int landscape = 0;

	private int width;
	private int height;

	public TextFinder(Document contentDoc) {
		this.contentDoc = contentDoc;
	}

	/**
	 * Stores the seal size that find subtracts to centre the seal on a match; both stay 0 if this
	 * is never called.
	 */
	public void setSeal(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void parseContentDoc() throws Exception {
		List<Element> textObjects = contentDoc.selectNodes("/ofd:Page/ofd:Content/ofd:Layer/ofd:TextObject");
		for (Element textObject : textObjects) {
			TextObjectInfo textObjectInfo = new TextObjectInfo();

			// 封装Boundary
			String boundary = textObject.attributeValue("Boundary");
			if (boundary != null) {
				// Boundary is read as four space-separated numbers x y w h; fewer tokens raise
				// ArrayIndexOutOfBoundsException.
				String[] s = boundary.split(" ");
				textObjectInfo.setBounX(Float.parseFloat(s[0]));
				textObjectInfo.setBounY(Float.parseFloat(s[1]));
				textObjectInfo.setBounW(Float.parseFloat(s[2]));
				textObjectInfo.setBounH(Float.parseFloat(s[3]));
			}
			// 封装HScale
			if (textObject.attributeValue("HScale") != null) {
				textObjectInfo.sethScale(Float.parseFloat(textObject.attributeValue("HScale")));
			}
			// 封装CTM
			String ctm = textObject.attributeValue("CTM");
			if (ctm != null) {
				// Only CTM entries a, d, e and f are kept: a and d scale X and Y, e and f shift
				// them, and the entries at indices 1 and 2 are ignored.
				String[] s = ctm.split(" ");
				textObjectInfo.setCtma(Float.parseFloat(s[0]));
				textObjectInfo.setCtmd(Float.parseFloat(s[3]));
				textObjectInfo.setCtme(Float.parseFloat(s[4]));
				textObjectInfo.setCtmf(Float.parseFloat(s[5]));
			}
			// 封装size
			if (textObject.attributeValue("Size") == null) {
				throw new Exception("文字对象中缺少必选属性Size");
			}
			textObjectInfo.setSize(Float.parseFloat(textObject.attributeValue("Size")));

			// 键入字宽值
			textObjectInfo.setTextW(textObjectInfo.getSize() * textObjectInfo.gethScale() * textObjectInfo.getCtma());
			// 键入字高值
			textObjectInfo.setTextH(textObjectInfo.getSize() * textObjectInfo.getCtmd());

			// 记录当前的下标
			textObjectInfo.setPageIndexStart(pageStr.length());

			// 遍历每个code
			List<Element> textCodes = textObject.elements("TextCode");
			StringBuilder text = new StringBuilder();
			// 存储polistion X
			List<Float> posX = new ArrayList<>();
			List<Float> posY = new ArrayList<>();

			List<TextCodeInfo> textCodeInfos = new ArrayList<>();
			float preX = 0;
			float preY = 0;
			for (Element textCode : textCodes) {

				TextCodeInfo textCodeInfo = new TextCodeInfo();
				String codeText = textCode.getTextTrim();
				textCodeInfo.setCodeText(codeText);
				// 封装X、Y
				if (textCode.attributeValue("X") != null) {
					textCodeInfo.setX(Float.parseFloat(textCode.attributeValue("X")) * textObjectInfo.getCtma());
					// preX keeps the raw, unscaled X so that a TextCode without X falls back to
					// the previous value.
					preX = Float.parseFloat(textCode.attributeValue("X"));
				} else {
					// 为空取前值
					textCodeInfo.setX(preX);
				}
				if (textCode.attributeValue("Y") != null) {
					textCodeInfo.setY(Float.parseFloat(textCode.attributeValue("Y")) * textObjectInfo.getCtmd());
					preY = Float.parseFloat(textCode.attributeValue("Y"));
				} else {
					// 为空取前值
					textCodeInfo.setY(preY);
				}
				// 封装xy坐标
				if (textCode.attributeValue("DeltaX") != null) {
					// landscape is a field, so its value carries over to following TextCodes and
					// objects until another DeltaX or DeltaY decides it.
					landscape = 1;
					String deltaX = textCode.attributeValue("DeltaX");
					String[] s = deltaX.split(" ");
					float[] f = CommonUtil.StringToFloat(s, codeText, textObjectInfo.getCtma());
					textCodeInfo.setDeltaX(f);

				}

				if (textCode.attributeValue("DeltaX") == null && textCode.attributeValue("DeltaY") == null) {
					landscape = 0;
				}
				// Only the last whitespace-separated token of DeltaY is tested, because the regex
				// strips everything up to the final space; a DeltaY ending in 0 does not switch to
				// vertical layout.
				if (textCode.attributeValue("DeltaY") != null && Float.parseFloat(textCode.attributeValue("DeltaY").trim().replaceAll(".*\\s", "")) != 0) {
					landscape = 2;
					String deltaY = textCode.attributeValue("DeltaY");
					String[] s = deltaY.split(" ");
					float[] f = CommonUtil.StringToFloat(s, codeText, textObjectInfo.getCtmd());
					textCodeInfo.setDeltaY(f);
				}

				// 为横格时处理
				if (landscape == 1 || landscape == 0) {
					// 设置textCodeInfo的X dx
					posX.add(textCodeInfo.getX() + textObjectInfo.getBounX() + textObjectInfo.getCtme());
					// Example: X 10, ctma 1, BounX 20, CTM e 0 and deltas 5 5 give posX 30, 35,
					// 40.
					float next = textCodeInfo.getX() + textObjectInfo.getBounX() + textObjectInfo.getCtme();
					for (int i = 0; i < textCodeInfo.getDeltaX().length; i++) {
						posX.add(next + textCodeInfo.getDeltaX()[i]);
						next += textCodeInfo.getDeltaX()[i];
					}

					// Y is moved up by five sixths of textH and clamped at 0. Example: Y 12, textH
					// 6, ctmf 0 and BounY 100 give 12 − 5 = 7, then 107 for every character of the
					// code.
					float y = textCodeInfo.getY() - (textObjectInfo.getTextH() * 5 / 6 + textObjectInfo.getCtmf());
					y = y > 0 ? y : 0;
					for (int i = 0; i < codeText.length(); i++) {
						posY.add(y + textObjectInfo.getBounY() + textObjectInfo.getCtmf());
					}

				}

				// 为竖格时处理
				if (landscape == 2) {
					// Vertical layout mirrors the horizontal one: Y gets a start value and
					// cumulative DeltaY steps, while X repeats one column value per character; the
					// start entry is lowered by 5/6 of textH, but next begins from the unadjusted
					// Y.
					float y = textCodeInfo.getY() - (textObjectInfo.getTextH() * 5 / 6 + textObjectInfo.getCtmf());
					y = y > 0 ? y : 0;
					posY.add(y + textObjectInfo.getBounY() + textObjectInfo.getCtmf());
					float next = textCodeInfo.getY() + textObjectInfo.getBounY() + textObjectInfo.getCtmf();
					for (int i = 0; i < textCodeInfo.getDeltaY().length; i++) {
						posY.add(next + textCodeInfo.getDeltaY()[i]);
						next += textCodeInfo.getDeltaY()[i];
					}

					for (int i = 0; i < codeText.length(); i++) {
						posX.add(textCodeInfo.getX() + textObjectInfo.getBounX() + textObjectInfo.getCtme());
					}
				}
				text.append(codeText);
				textCodeInfos.add(textCodeInfo);
			}

			pageStr.append(text);
			textObjectInfo.setText(text.toString());

			// Inclusive end index; an object with no text ends one below its start, so no match
			// index can fall inside it.
			textObjectInfo.setPageIndexEnd(pageStr.length() - 1);
			// 将list转换为数组
			textObjectInfo.setTextX(posX.toArray());
			textObjectInfo.setTextY(posY.toArray());

			textObjectInfos.add(textObjectInfo);
		}
	}

	/**
	 * Returns one Position per non-overlapping occurrence of text in pageStr and replaces the
	 * previous list; parseContentDoc must have run first.
	 */
	public List<Position> find(String text) {
		int len = text.length();
		positions = new ArrayList<Position>();
		String pageText = pageStr.toString();
		float sx = 0, sy = 0, ex = 0, ey = 0;
		// After each hit the search resumes at i + len, so overlapping occurrences are skipped.
		for (int i = 0; (i = pageText.indexOf(text, i)) != -1; i += len) { // 字符下标
			int end = i + text.length() - 1;
			for (TextObjectInfo info : textObjectInfos) {
				// 当前文元在info中,start坐标
				if (info.getPageIndexStart() <= i && info.getPageIndexEnd() >= i) {
					// s is the offset of the match start within this object, which indexes its
					// textX and textY arrays.
					int s = (i - info.getPageIndexStart());
					sx = (float) info.getTextX()[s];
					sy = (float) info.getTextY()[s];
				}

				// end坐标
				if (info.getPageIndexStart() <= end && info.getPageIndexEnd() >= end) {
					char lastText = pageText.charAt(end);
					boolean isChinese = CommonUtil.isChinese(lastText);
					// s + 1 below equals end minus the object's start, which is the offset of the
					// last matched character.
					int s = (end - info.getPageIndexStart() - 1);
					if (!isChinese) {
						// When CommonUtil.isChinese rejects the last character, only half of textW
						// and textH is added to reach its far corner; otherwise the full width and
						// height are added.
						ex = (float) info.getTextX()[s + 1] + info.getTextW() / 2;
						ey = (float) info.getTextY()[s + 1] + info.getTextH() / 2;
					} else {
						ex = (float) info.getTextX()[s + 1] + info.getTextW();
						ey = (float) info.getTextY()[s + 1] + info.getTextH();
					}
				}

				float sealX = 0f;
				float sealY = 0f;
				// A position is recorded once the end corner is known. Start precedes end and
				// objects are in page order, so sx and sy are already set, even when the match
				// spans objects. The values are reset so the next match starts fresh.
				if (ex != 0 && ey != 0) {
					// The seal is centred on the midpoint of the match box: sx 30, ex 50 and width
					// 40 give 30 + 10 − 20 = 20; width / 2 is integer division.
					sealX = sx + (ex - sx) / 2 - width / 2;
					sealY = sy + (ey - sy) / 2 - height / 2;
					Position p = new Position();
					p.setX(sealX);
					p.setY(sealY);
					positions.add(p);

					// 重置值
					sx = 0f;
					sy = 0f;
					ex = 0f;
					ey = 0f;
				}

			}
		}

		return positions;
	}

}
