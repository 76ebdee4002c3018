/*
 * Stamps the loaded OFD package with a seal from a server signer and returns the rebuilt zip
 * bytes. handle rejects certificates whose signature hash is not SM3 and checks the page numbers
 * for XY and TEXT placement. It then reads the seal image size and dispatches on position to
 * xySign, textSign or qfzSign. Each of these fills signParamList with one float array per stamp,
 * holding the page number and coordinates plus, for cross-page slices, a clip rectangle. It then
 * calls sign. State passes between these methods through inherited fields such as pageNos, x, y,
 * width, height and the clip values.
 */
package cn.com.brivotia.netseal.ofd.handler;

import cn.com.brivotia.netseal.common.entity.vo.asn1.SealVO;
import cn.com.brivotia.netseal.common.exceptions.runtime.NetSealRuntimeException;
import cn.com.brivotia.netseal.common.util.GenSealUtil;
import cn.com.brivotia.netseal.common.util.OidUtil;
import cn.com.brivotia.netseal.ofd.core.TextFinder;
import cn.com.brivotia.netseal.ofd.enmu.PoistionEnum;
import cn.com.brivotia.netseal.ofd.handler.entity.Position;
import cn.com.brivotia.netseal.ofd.signer.SignerByServer;
import cn.com.brivotia.netseal.ofd.util.CommonUtil;

import java.security.cert.X509Certificate;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * OFD文档执行电子印章
 * 
 *
 */
public class OfdStampHandler extends BaseHandler {

	@Override
	public byte[] handle() throws Exception {
		loadAndCheckOfd();
		SignerByServer signer = (SignerByServer) getSigner();
		X509Certificate keyCert = signer.getCert();

		// The hash is taken from the OID of the certificate's own signature algorithm, not from a
		// separate parameter.
		String hashAlg = OidUtil.getHashAlg(keyCert.getSigAlgOID());
		if (!"SM3".equalsIgnoreCase(hashAlg)) {
			throw new NetSealRuntimeException(80060032, "仅支持国密证书OFD签章");
		}

		int pageSize = ofdUtil.getPageSize();
		if (position == PoistionEnum.XY || position == PoistionEnum.TEXT) {
			// Only the last element is compared with the page count and only the first with zero,
			// so this range check relies on pageNos being in ascending order.
			if (pageNos[pageNos.length - 1] > pageSize || pageNos[0] < 0) {
				throw new NetSealRuntimeException(80060032, "不合法的页码参数，请设置1-" + pageSize + "之间的页码！");
			}
		}
		setSealData(getSigner().getSeal());
		SealVO seal = GenSealUtil.verifySealData(getSealData());

		// The seal photo's width and height become the width and height fields that textSign and
		// qfzSign use.
		setSealSize(seal.getPhotoWidth().getValue().intValue(), seal.getPhotoHeight().getValue().intValue());

		if (position == PoistionEnum.XY) {
			xySign();

		} else if (position == PoistionEnum.TEXT) {
			textSign();

		} else if (position == PoistionEnum.QFZ) {
			qfzSign();

		} else {
			throw new NetSealRuntimeException(80060032, "不支持定位方式: " + position.name());
		}

		return ofdUtil.writeZip();
	}

	private void xySign() throws Exception {
		// A pageNo of 0 means the last page, so a 5-page document is stamped only on page 5.
		if (pageNo == 0) {
			pageNo = ofdUtil.getPageSize();
			pageNos = new int[] { pageNo };
		}

		for (int i = 0; i < pageNos.length; i++) {
			// Each entry is {page, x, y}, with the same x and y on every listed page.
			float[] info = { pageNos[i], x, y };
			signParamList.add(info);
		}
		sign(signParamList);
	}

	private void textSign() throws Exception {
		// A pageNo of 0 searches every page from last to first, so for 3 pages pageNos becomes {3,
		// 2, 1}.
		if (pageNo == 0) {
			int pageNumber = ofdUtil.getPageSize();
			pageNos = new int[pageNumber];
			for (int i = 0; i < pageNumber; i++) {
				pageNos[i] = pageNumber - i;
			}
		}

		float[] info = null;
		Element pageEle = null;
		String baseLoc = null;
		Document contentDoc = null;
		TextFinder finder = null;
		List positions;
		for (int k = 0; k < pageNos.length; k++) {
			pageEle = (Element) pageElementMap.get(pageNos[k]);
			baseLoc = pageEle.attributeValue("BaseLoc");

			// BaseLoc is relative to the document directory, so it is resolved against docDirName
			// before the page content is read from the package.
			baseLoc = CommonUtil.convertPath(baseLoc, docDirName + "/");

			contentDoc = ofdUtil.getDocument(baseLoc);

			finder = new TextFinder(contentDoc);
			finder.setSeal(width, height);
			finder.parseContentDoc();

			positions = finder.find(text);
			if (positions.size() == 0) {
				continue;
			}
			// Matches are walked from the end of the list, and the first one taken sets
			// hasFindText and breaks both loops. Only one stamp is added: at the last match on the
			// first page in pageNos order that contains the text. Pages with no match are skipped.
			for (int i = positions.size() - 1; i >= 0; i--) {
				Position position = (Position) positions.get(i);
				x = position.getX();
				y = position.getY();

				info = new float[] { pageNos[k], x, y };
				signParamList.add(info);
				hasFindText = true;

				if (hasFindText) {
					break;
				}
			}
			if (hasFindText) {
				break;
			}
		}
		if (signParamList != null) {
			sign(signParamList);
			signParamList = null;
		}
	}

	private void qfzSign() throws Exception {
		// A cross-page seal always covers the whole document, which must have 2 to 32 pages.
		// pageNos is replaced by 1..n whatever pages were requested.
		int pageNumber = ofdUtil.getPageSize();
		if ((pageNumber < 2) || (pageNumber > 32)) {
			throw new NetSealRuntimeException(80060032, "最少2页, 最多32页 平分章. 当前盖章页数: " + pageNumber);
		}
		this.pageNos = new int[pageNumber];

		for (int i = 0; i < pageNumber; i++) {
			this.pageNos[i] = (i + 1);
		}

		String baseLoc = null;
		Document contentDoc = null;
		for (int i = 0; i < pageNumber; i++) {
			Element pageEle = (Element) this.pageElementMap.get(this.pageNos[i]);
			baseLoc = pageEle.attributeValue("BaseLoc");

			baseLoc = CommonUtil.convertPath(baseLoc, this.docDirName + "/");

			contentDoc = this.ofdUtil.getDocument(baseLoc);

			// When the page has no PhysicalBox of its own, the default page area from CommonData
			// in Document.xml is used.
			Element physicalBox = (Element) contentDoc.selectSingleNode("/ofd:Page/ofd:Area/ofd:PhysicalBox");
			if (physicalBox == null) {
				Document documentDoc = this.ofdUtil.getDocument(this.docDirName + "/Document.xml");
				physicalBox = (Element) documentDoc
						.selectSingleNode("/ofd:Document/ofd:CommonData/ofd:PageArea/ofd:PhysicalBox");
			}
			String pageSize = physicalBox.getTextTrim();
			// PhysicalBox text is "x y width height", so for "0 0 210 297" the page width is 210
			// and the height is 297.
			String[] s = pageSize.split(" ");
			float pageWidth = Float.parseFloat(s[2]);
			float pageHeight = Float.parseFloat(s[3]);

			// sealMap is built once, from the page count and seal width, and reused for every
			// page; it gives the slice width of the seal for each page number.
			if (this.sealMap == null) {
				this.sealMap = getPerPagePercent(pageNumber, this.width);
			}
			// This centres the seal vertically; for a page height of 297 and a seal height of 40,
			// y is 148.5 - 20 = 128.5.
			this.y = (pageHeight / 2.0F - this.height / 2);
			float pageImgWidth = this.sealMap.get(this.pageNos[i]);

			this.clip = false;
			// In mode 1, with a slice width of 10 and a page width of 210, page 1 gets x = 200
			// with no clip. Page 2 gets x = 190, clipx = 10 and clipWidth = 10. Each page thus
			// shows the next slice at its right edge.
			if (this.qfzMode == 1) {
				if (i != 0) {
					this.clip = true;
				}
				this.clipx = (pageImgWidth * i);
				this.x = (pageWidth - pageImgWidth * this.pageNos[i]);
				this.clipWidth = pageImgWidth;
			} else if (this.qfzMode == 0) {
				this.clip = true;
				if (i == pageNumber - 1) {
					this.clip = false;
				}
				this.clipx = 0.0F;
				this.x = (-pageImgWidth * i);
				this.clipWidth = (pageImgWidth * this.pageNos[i]);
			} else {
				throw new NetSealRuntimeException(80060032, "未知的骑缝模式: " + this.qfzMode);
			}

			float[] info = null;
			// Clipped stamps carry seven values {page, x, y, clipx, 0, clipWidth, height};
			// unclipped ones carry only {page, x, y}.
			if (this.clip) {
				info = new float[] { this.pageNos[i], this.x, this.y, this.clipx, 0.0F, this.clipWidth, this.height };
			} else {
				info = new float[] { this.pageNos[i], this.x, this.y };
			}
			this.signParamList.add(info);
		}

		if (this.signParamList != null) {
			sign(this.signParamList);
			this.signParamList = null;
		}
	}
}
