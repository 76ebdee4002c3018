/*
 * Checks every signature listed in the OFD package and throws on the first failure, returning null
 * when all pass. For each Signature entry it reads Signature.xml from the signature's directory.
 * It gathers the Reference FileRef paths and CheckValues into two parallel field lists and
 * compares each CheckValue with the Base64 SM3 digest of the referenced file. It then hands the
 * directory to the signer's verifyStampData.
 */
package cn.com.brivotia.netseal.ofd.handler;

import cn.com.brivotia.netseal.common.algorithm.sm3.SM3Util;
import cn.com.brivotia.netseal.common.exceptions.runtime.NetSealRuntimeException;
import cn.com.brivotia.netseal.common.util.Base64;
import cn.com.brivotia.netseal.ofd.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 验证OFD文档中的电子签章
 * 
 *
 */
public class VerifyStampHandler extends BaseHandler {
	/**
	 * Index j of fileRefPathList pairs with index j of checkValueList; both lists are filled and
	 * then cleared once per signature.
	 */
	private List<String> fileRefPathList = new ArrayList<String>();

	private List<String> checkValueList = new ArrayList<String>();

	@Override
	public byte[] handle() throws Exception {
		loadAndCheckOfd();
		Element signaturesElement = (Element) ofdDocument.selectSingleNode("/ofd:OFD/ofd:DocBody/ofd:Signatures");
		if (signaturesElement == null)
			throw new NetSealRuntimeException(80060032, "该文档中没有签章");
		String signaturesPath = signaturesElement.getTextTrim();
		// "Signs/Signatures.xml" under docDirName "Doc_0" becomes "Doc_0/Signs/Signatures.xml",
		// and "/Doc_0/Signs/Signatures.xml" loses its leading slash, giving a package entry name.
		if ((!signaturesPath.startsWith("/")) && (!signaturesPath.startsWith(this.docDirName)))
			signaturesPath = this.docDirName + "/" + signaturesPath;
		else if (signaturesPath.startsWith("/")) {
			signaturesPath = signaturesPath.substring(1);
		}
		Document signaturesDoc = this.ofdUtil.getDocument(signaturesPath);
		List signatureElementList = signaturesDoc.selectNodes("/ofd:Signatures/ofd:Signature");

		for (int i = 0; i < signatureElementList.size(); i++) {
			String signaturePath = ((Element) signatureElementList.get(i)).attribute("BaseLoc").getValue();

			signaturePath = CommonUtil.convertPath(signaturePath, signaturesPath);

			// Only the directory part of BaseLoc is kept; Signature.xml is always read from that
			// directory, whatever file name BaseLoc gives.
			String signDirPath = signaturePath.substring(0, signaturePath.lastIndexOf("/"));

			Document signatureDocument = this.ofdUtil.getDocument(signDirPath + "/Signature.xml");
			Element signatureMethodEle = (Element) signatureDocument
					.selectSingleNode("/ofd:Signature/ofd:SignedInfo/ofd:SignatureMethod");
			String signatureMethod = signatureMethodEle.getTextTrim();

			Element references = (Element) signatureDocument
					.selectSingleNode("/ofd:Signature/ofd:SignedInfo/ofd:References");
			String checkMethod = references.attributeValue("CheckMethod");
			List referenceElementList = signatureDocument
					.selectNodes("/ofd:Signature/ofd:SignedInfo/ofd:References/ofd:Reference");
			for (int j = 0; j < referenceElementList.size(); j++) {
				String fileRefPath = ((Element) referenceElementList.get(j)).attribute("FileRef").getValue();
				this.fileRefPathList.add(fileRefPath);
			}

			List checkvalueElementList = signatureDocument
					.selectNodes("/ofd:Signature/ofd:SignedInfo/ofd:References/ofd:Reference/ofd:CheckValue");
			for (int j = 0; j < checkvalueElementList.size(); j++) {
				String checkValue = ((Element) checkvalueElementList.get(j)).getTextTrim();
				this.checkValueList.add(checkValue);
			}

			String fileRefPath = null;
			String checkValue = null;

			// Pairing by index assumes each Reference has exactly one CheckValue, listed in the
			// same order.
			for (int j = 0; j < this.fileRefPathList.size(); j++) {
				fileRefPath = this.fileRefPathList.get(j);
				checkValue = this.checkValueList.get(j);

				byte[] plain = this.ofdUtil.getFileByte(fileRefPath);
				if (!checkValue.equals(Base64.encode(SM3Util.hash(plain)))) {
					throw new NetSealRuntimeException(80060032, "文件摘要值不匹配, " + fileRefPath);
				}
			}
			this.fileRefPathList.clear();
			this.checkValueList.clear();

			// The signed value is checked only after every referenced file's digest has matched.
			getSigner().verifyStampData(signDirPath, this.ofdUtil);
		}

		return null;
	}
}
