/*
 * Runs the stamp, verify, delete-signature and watermark handlers end to end on packages from
 * OfdFixture and checks the XML they produce. One fixture and one table of trusted roots are built
 * once for the class, and every handler gets a signer made by the signer helper from the fixture's
 * encrypted key. The helpers open, replace and select read or rewrite single entries through
 * OfdUtil, which lets tests tamper with a stamped package before verifying it. Expected failures
 * go through fails, which requires a NetSealRuntimeException with code 80060032 and a given
 * message fragment.
 */
package cn.com.brivotia.netseal.ofd.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.brivotia.netseal.common.entity.po.Key;
import cn.com.brivotia.netseal.common.exceptions.runtime.NetSealRuntimeException;
import cn.com.brivotia.netseal.common.util.CertUtil;
import cn.com.brivotia.netseal.common.util.StringUtil;
import cn.com.brivotia.netseal.ofd.OfdFixture;
import cn.com.brivotia.netseal.ofd.core.TextFinder;
import cn.com.brivotia.netseal.ofd.signer.SignerByServer;
import cn.com.brivotia.netseal.ofd.util.CommonUtil;
import cn.com.brivotia.netseal.ofd.util.OfdUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;

import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;

public class OfdHandlerTest {

	/**
	 * Static and filled in setUp, so key generation and certificate building happen once per
	 * class.
	 */
	private static OfdFixture fixture;

	/**
	 * Keyed by the root's subject DN name; verifying against an empty table fails with the
	 * issuer-not-found message.
	 */
	private static Hashtable<String, X509Certificate> rootHt = new Hashtable<String, X509Certificate>();

	@BeforeClass
	public static void setUp() throws Exception {
		fixture = new OfdFixture();
		X509Certificate root = CertUtil.parseCert(fixture.caCert.getEncoded()).getX509Cert();
		rootHt.put(root.getSubjectDN().getName(), root);
	}

	private static SignerByServer signer(byte[] certData, byte[] sealData, Hashtable<String, X509Certificate> roots,
			String userId) {
		// The password is Base64-encoded, as the Key field expects, and hsmId 0 marks a software
		// key.
		Key key = new Key();
		key.setKeyPwd(StringUtil.base64Encode(OfdFixture.PASSWORD));
		key.setKeyMode(".pri");
		key.setHsmId(0);
		// The private key is always fixture.keyData, so only the certificate, seal, roots and user
		// ID vary between calls.
		return new SignerByServer(key, fixture.keyData, certData, sealData, roots, null,
				userId.getBytes(), true, true);
	}

	private static OfdStampHandler stamper(byte[] ofd) throws Exception {
		OfdStampHandler handler = new OfdStampHandler();
		handler.setOfdData(ofd);
		handler.setSigner(signer(fixture.signerCert.getEncoded(), fixture.sealData, rootHt, OfdFixture.USER_ID));
		return handler;
	}

	private static byte[] stampXY(byte[] ofd, float x, float y) throws Exception {
		OfdStampHandler handler = stamper(ofd);
		handler.setPageNo(1);
		handler.setXY(x, y);
		// With the 40x40 seal, stamping at (10, 20) yields Boundary "10.0 20.0 40 40" on page 1.
		return handler.handle();
	}

	private static byte[] stampQfz(int mode) throws Exception {
		OfdStampHandler handler = stamper(OfdFixture.ofd(2));
		handler.qfz(mode);
		return handler.handle();
	}

	private static void verify(byte[] ofd, Hashtable<String, X509Certificate> roots, String userId) throws Exception {
		VerifyStampHandler handler = new VerifyStampHandler();
		handler.setOfdData(ofd);
		handler.setSigner(signer(fixture.signerCert.getEncoded(), fixture.sealData, roots, userId));
		handler.handle();
	}

	private static OfdUtil open(byte[] ofd) throws Exception {
		OfdUtil ofdUtil = new OfdUtil();
		ofdUtil.loadZip(ofd);
		return ofdUtil;
	}

	private static byte[] replace(byte[] ofd, String file, String from, String to) throws Exception {
		OfdUtil ofdUtil = open(ofd);
		// writeEntry overwrites the existing key, so the entry keeps its place in the rebuilt zip;
		// if from does not occur, the bytes stay unchanged.
		ofdUtil.writeEntry(file, new String(ofdUtil.getFileByte(file), StandardCharsets.UTF_8).replace(from, to)
				.getBytes(StandardCharsets.UTF_8));
		return ofdUtil.writeZip();
	}

	@SuppressWarnings("unchecked")
	private static List<Element> select(byte[] ofd, String file, String xpath) throws Exception {
		// getDocument parses fresh bytes, so the ofd: prefix in xpath resolves.
		return open(ofd).getDocument(file).selectNodes(xpath);
	}

	private static float[] boundary(Element stampAnnot) {
		String[] s = stampAnnot.attributeValue("Boundary").split(" ");
		return new float[] { Float.parseFloat(s[0]), Float.parseFloat(s[1]), Float.parseFloat(s[2]), Float.parseFloat(s[3]) };
	}

	private static void fails(String message, Callable<?> job) throws Exception {
		try {
			// fail throws an AssertionError, which the catch does not take; any exception other
			// than NetSealRuntimeException also escapes and errors the test.
			job.call();
			fail("期望失败: " + message);
		} catch (NetSealRuntimeException e) {
			assertEquals(80060032, e.getCode());
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	@Test
	public void stampsAtXYIntoANewSignDirEachTime() throws Exception {
		byte[] once = stampXY(OfdFixture.ofd(2), 10, 20);
		OfdUtil ofdUtil = open(once);
		for (String name : new String[] { "Doc_0/Signatures.xml", "Doc_0/Signs/Sign_0/Seal.esl",
				"Doc_0/Signs/Sign_0/Signature.xml", "Doc_0/Signs/Sign_0/SignedValue.dat" }) {
			assertTrue(name, ofdUtil.getEntrySet().contains(name));
		}
		Element annot = select(once, "Doc_0/Signs/Sign_0/Signature.xml", "//ofd:StampAnnot").get(0);
		assertEquals("10.0 20.0 40 40", annot.attributeValue("Boundary"));
		assertEquals("1", annot.attributeValue("PageRef"));

		// Signature IDs count from 1 but sign directories count from 0: the second stamp gets ID 2
		// in Sign_1, with an absolute BaseLoc.
		byte[] twice = stampXY(once, 50, 60);
		assertEquals(2, select(twice, "Doc_0/Signatures.xml", "//ofd:Signature").size());
		assertEquals("/Doc_0/Signs/Sign_1/Signature.xml",
				select(twice, "Doc_0/Signatures.xml", "//ofd:Signature[@ID='2']").get(0).attributeValue("BaseLoc"));

		// The page box is 210 by 297, so x = 500 lies outside it, and so does y = -1.
		fails("x坐标超出页面范围", () -> stampXY(OfdFixture.ofd(2), 500, 20));
		fails("y 坐标超出页面范围", () -> stampXY(OfdFixture.ofd(2), 10, -1));
	}

	@Test
	public void stampsCentredOnTheKeyword() throws Exception {
		OfdStampHandler handler = stamper(OfdFixture.ofd(2));
		handler.setText("材料");
		float[] b = boundary(select(handler.handle(), "Doc_0/Signs/Sign_0/Signature.xml", "//ofd:StampAnnot").get(0));
		// 材 从 x=30 起, 料 止于 35+5; 字顶 y=30+5-5*5/6, 字高 5
		assertEquals(35f, b[0] + b[2] / 2, 0.01f);
		// Centre x is (30 + 40) / 2 = 35; centre y is 35 - 25/6 + 2.5, about 33.33.
		assertEquals(30f + 5f - 25f / 6f + 2.5f, b[1] + b[3] / 2, 0.01f);

		// 竖排, 字距 10: 材 的 y 为 35+10+10, 料 止于 65+5
		OfdStampHandler vertical = stamper(replace(OfdFixture.ofd(2), "Doc_0/Pages/Page_0/Content.xml",
				"DeltaX=\"g 3 5\"", "DeltaY=\"g 3 10\""));
		vertical.setText("材料");
		b = boundary(select(vertical.handle(), "Doc_0/Signs/Sign_0/Signature.xml", "//ofd:StampAnnot").get(0));
		// Centre x 22.5 is the Boundary x of 20 plus half of the 5 mm size; centre y 62.5 is the
		// midpoint of 55 and 70.
		assertEquals(22.5f, b[0] + b[2] / 2, 0.01f);
		assertEquals(62.5f, b[1] + b[3] / 2, 0.01f);

		TextFinder finder = new TextFinder(open(OfdFixture.ofd(1)).getDocument("Doc_0/Pages/Page_0/Content.xml"));
		finder.parseContentDoc();
		finder.find("申请");
		// After an earlier find on the same finder, searching 材料 on the one-page document is
		// expected to give exactly one hit.
		assertEquals(1, finder.find("材料").size());

		OfdStampHandler missing = stamper(OfdFixture.ofd(2));
		missing.setText("印章");
		// Neither page contains 印章, so the handler must refuse instead of stamping.
		fails("找不到关键字", missing::handle);
	}

	@Test
	public void crossPageSealClipsEachPart() throws Exception {
		for (int mode = 0; mode <= 1; mode++) {
			// Both modes put one StampAnnot on each of the two pages, in page order.
			List<Element> annots = select(stampQfz(mode), "Doc_0/Signs/Sign_0/Signature.xml", "//ofd:StampAnnot");
			assertEquals(2, annots.size());
			assertEquals("1", annots.get(0).attributeValue("PageRef"));
			assertEquals("2", annots.get(1).attributeValue("PageRef"));
			// 模式0: 除最后一页外都裁剪; 模式1: 除第一页外都裁剪
			assertEquals(mode == 0, annots.get(0).attributeValue("Clip") != null);
			assertEquals(mode == 1, annots.get(1).attributeValue("Clip") != null);
		}
		// With two pages, each part shows 40 / 2 = 20 mm of the seal width, so in mode 0 page 1 is
		// clipped to the left 20 by 40.
		assertEquals("0.0 0.0 20.0 40.0", select(stampQfz(0), "Doc_0/Signs/Sign_0/Signature.xml",
				"//ofd:StampAnnot").get(0).attributeValue("Clip"));

		OfdStampHandler onePage = stamper(OfdFixture.ofd(1));
		onePage.qfz(0);
		// A cross-page seal needs at least two pages, so a one-page document is refused.
		fails("最少2页", onePage::handle);
	}

	@Test
	public void verifiesStampsAndRejectsChanges() throws Exception {
		byte[] once = stampXY(OfdFixture.ofd(2), 10, 20);
		verify(once, rootHt, OfdFixture.USER_ID);
		// Verification must also pass when two signatures are present.
		verify(stampXY(once, 50, 60), rootHt, OfdFixture.USER_ID);

		// 签名列表文件声明在 Doc_0/Signs 下 (OFD.xml 中为相对路径)
		OfdUtil declared = open(replace(OfdFixture.ofd(2), "OFD.xml", "</ofd:DocRoot>",
				"</ofd:DocRoot><ofd:Signatures>Doc_0/Signs/Signatures.xml</ofd:Signatures>"));
		declared.writeEntry("Doc_0/Signs/Signatures.xml", ("<ofd:Signatures xmlns:ofd=\"http://www.ofdspec.org/2016\">"
				+ "<ofd:MaxSignId>1</ofd:MaxSignId></ofd:Signatures>").getBytes(StandardCharsets.UTF_8));
		byte[] declaredStamped = stampXY(declared.writeZip(), 50, 60);
		// Only one Signature lands in the declared list, which started empty, so the new stamp
		// goes there rather than into a new Doc_0/Signatures.xml.
		assertEquals(1, select(declaredStamped, "Doc_0/Signs/Signatures.xml", "//ofd:Signature").size());
		verify(declaredStamped, rootHt, OfdFixture.USER_ID);

		OfdUtil changed = open(once);
		// Page 2 carries no stamp, yet its change is still detected, and the message names it with
		// a leading slash.
		changed.writeEntry("Doc_0/Pages/Page_1/Content.xml", "<changed/>".getBytes(StandardCharsets.UTF_8));
		fails("文件摘要值不匹配, /Doc_0/Pages/Page_1/Content.xml", () -> {
			verify(changed.writeZip(), rootHt, OfdFixture.USER_ID);
			return null;
		});

		// Editing the Signature.xml itself is also detected; here the message names the path
		// without a slash.
		byte[] signatureChanged = replace(once, "Doc_0/Signs/Sign_0/Signature.xml", "Boundary=\"10.0", "Boundary=\"11.0");
		fails("文件摘要值不匹配, Doc_0/Signs/Sign_0/Signature.xml", () -> {
			verify(signatureChanged, rootHt, OfdFixture.USER_ID);
			return null;
		});

		// An unstamped package fails with the no-stamp message rather than passing.
		fails("该文档中没有签章", () -> {
			verify(OfdFixture.ofd(2), rootHt, OfdFixture.USER_ID);
			return null;
		});
		fails("找不到签名证书的颁发者", () -> {
			verify(once, new Hashtable<String, X509Certificate>(), OfdFixture.USER_ID);
			return null;
		});
		// Same key and certificate but a different user ID, so only the SM2 signature-value check
		// fails.
		fails("签名值验证失败", () -> {
			verify(once, rootHt, "8765432187654321");
			return null;
		});
	}

	@Test
	public void deletesEverySignature() throws Exception {
		DeleteSignHandler handler = new DeleteSignHandler();
		handler.setOfdData(stampXY(stampXY(OfdFixture.ofd(2), 10, 20), 50, 60));
		byte[] deleted = handler.handle();

		assertTrue(select(deleted, "OFD.xml", "//ofd:Signatures").isEmpty());
		for (String name : open(deleted).getEntrySet()) {
			assertFalse(name, name.endsWith("Signatures.xml") || name.endsWith("Seal.esl")
					|| name.endsWith("Signature.xml") || name.endsWith("SignedValue.dat"));
		}
		// Five entries is what ofd(2) started with, so deletion leaves exactly the unsigned
		// package's parts.
		assertEquals(5, open(deleted).getEntrySet().size());
	}

	@Test
	public void watermarksEveryPage() throws Exception {
		File glyphs = File.createTempFile("parseTTF", ".properties");
		// deleteOnExit removes the glyph file when the JVM ends.
		glyphs.deleteOnExit();
		Files.write(glyphs.toPath(), OfdFixture.GLYPHS.getBytes(StandardCharsets.UTF_8));

		WatermarkHandler handler = new WatermarkHandler();
		handler.reloadTTF();
		handler.setOfdData(OfdFixture.ofd(2));
		handler.setWatermark("材料");
		handler.setTtfFile(glyphs.getPath());
		byte[] marked = handler.handle();

		for (int i = 0; i < 2; i++) {
			List<Element> glyphsEle = select(marked, "Doc_0/Pages/Page_" + i + "/Content.xml",
					"/ofd:Page/ofd:Content/ofd:Layer[@Type='Background']/ofd:TextObject/ofd:CGTransform/ofd:Glyphs");
			assertEquals(1, glyphsEle.size());
			// The glyph IDs follow GLYPHS in text order: 材 is 1021 and 料 is 2042.
			assertEquals("1021 2042", glyphsEle.get(0).getTextTrim());
		}
		// The watermark font is added to PublicRes.xml under ID 99.
		assertEquals(1, select(marked, "Doc_0/PublicRes.xml", "//ofd:Font[@ID='99']").size());
		handler.setWatermark("材印");
		// The same handler is reused, and 印 has no line in GLYPHS.
		fails("字形文件中找不到字符 印", handler::handle);

		WatermarkHandler missing = new WatermarkHandler();
		missing.reloadTTF();
		missing.setOfdData(OfdFixture.ofd(2));
		missing.setWatermark("材料");
		missing.setTtfFile(glyphs.getPath() + ".missing");
		// The glyph file path points at a file that was never created.
		fails("文件不存在", missing::handle);
	}

	@Test
	public void refusesANonSm2Certificate() throws Exception {
		KeyPair rsa = OfdFixture.keyPair("RSA", null);
		// An RSA key pair with a self-signed SHA256withRSA certificate; inside signer it is paired
		// with the fixture's SM2 key.
		X509Certificate rsaCert = OfdFixture.cert("CN=rsa", rsa.getPublic(), "CN=rsa", rsa.getPrivate(), "SHA256withRSA");
		OfdStampHandler handler = stamper(OfdFixture.ofd(2));
		handler.setSigner(signer(rsaCert.getEncoded(), fixture.sealData, rootHt, OfdFixture.USER_ID));
		fails("仅支持国密证书OFD签章", handler::handle);
	}

	@Test
	public void refusesAnExpiredOrForgedSeal() throws Exception {
		long now = System.currentTimeMillis();
		OfdStampHandler handler = stamper(OfdFixture.ofd(2));
		handler.setSigner(signer(fixture.signerCert.getEncoded(),
				fixture.seal(now - 2 * OfdFixture.DAY, now - OfdFixture.DAY), rootHt, OfdFixture.USER_ID));
		fails("印章不在有效期内", handler::handle);

		// 印章名 testSeal 改为 testSeaL 后, 制章者的签名不再成立
		byte[] forged = fixture.sealData.clone();
		// ISO-8859-1 maps each byte to one char, so the string index of "testSeal" equals its byte
		// offset, and +7 addresses its last letter.
		String text = new String(forged, StandardCharsets.ISO_8859_1);
		forged[text.indexOf("testSeal") + 7] = 'L';
		OfdStampHandler forgedHandler = stamper(OfdFixture.ofd(2));
		forgedHandler.setSigner(signer(fixture.signerCert.getEncoded(), forged, rootHt, OfdFixture.USER_ID));
		fails("印章签名验证失败", forgedHandler::handle);
	}

	@Test
	public void expandsTheGShorthandOfDeltas() {
		// "g 2 3" 为两个 3, 不足 codeText.length()-1 个时重复最后一个, 再乘以 ctm
		assertArrayEquals(new float[] { 2, 6, 6, 8, 8 },
				CommonUtil.StringToFloat("1 g 2 3 4".split(" "), "abcdef", 2), 0f);
	}
}
