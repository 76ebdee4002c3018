/*
 * Removes every signature from the loaded OFD package and returns the repackaged zip bytes. It
 * first drops the Signatures reference from the DocBody of OFD.xml and writes the edited document
 * back. It then deletes every entry whose name has a signature-related suffix.
 */
package cn.com.brivotia.netseal.ofd.handler;

import java.util.Set;

import org.dom4j.Element;

/**
 * 删除签名
 * 
 *
 */
public class DeleteSignHandler extends BaseHandler {

	@Override
	public byte[] handle() throws Exception {
		loadAndCheckOfd();

		Element signaturesEle = (Element) ofdDocument.selectSingleNode("/ofd:OFD/ofd:DocBody/ofd:Signatures");
		if (signaturesEle != null) {
			signaturesEle.getParent().remove(signaturesEle);
		}

		// OFD.xml is written back before any entries are removed, so the zip built by writeZip
		// contains the edited DocBody.
		ofdUtil.writeEntry("OFD.xml", ofdDocument);

		Set<String> entrySet = ofdUtil.getEntrySet();
		// Matching is by suffix only, so a file such as Doc_0/Signs/Sign_0/Signature.xml is
		// removed from any directory, and so is any other entry ending in one of these names.
		for (String entryName : entrySet) {
			if (entryName.endsWith("Signatures.xml") || entryName.endsWith("Seal.esl") || entryName.endsWith("Signature.xml")
					|| entryName.endsWith("SignedValue.dat"))
				deleteEntry(entryName);
		}

		return ofdUtil.writeZip();
	}

	private void deleteEntry(String entryName) throws Exception {
		ofdUtil.removeEntry(entryName);
	}
}
