/*
 * Builds all test material in memory: two SM2 key pairs, a self-signed CA certificate, a signer
 * certificate issued by that CA, the signer's private key as password-encrypted PKCS#8, a seal
 * signed with the CA key, and small OFD packages. The constructor must create the CA certificate
 * before the signer certificate, and both before seal, which embeds them. Each instance gets fresh
 * keys, so seals and certificates from different instances do not match. main writes the same
 * material to fixed absolute paths in one of two layouts chosen by args[0].
 */
package cn.com.brivotia.netseal.ofd;

import cn.com.brivotia.netseal.common.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.ofdrw.gm.ses.v1.SES_ESPictrueInfo;
import org.ofdrw.gm.ses.v1.SES_Header;
import org.ofdrw.gm.ses.v4.CertInfoList;
import org.ofdrw.gm.ses.v4.SESeal;
import org.ofdrw.gm.ses.v4.SES_CertList;
import org.ofdrw.gm.ses.v4.SES_ESPropertyInfo;
import org.ofdrw.gm.ses.v4.SES_SealInfo;

/**
 * 测试数据: SM2 根证书、签章人证书与加密私钥、40x40 毫米的印章、两页的 OFD 文档与字形文件.
 * main 方法把 test.TestOfd / test.TestOfd_Me 读取的文件写到当前目录下.
 */
public class OfdFixture {

	public static final String PASSWORD = "<key-password>";

	/**
	 * Sixteen ASCII characters; tests pass its bytes as the SM2 user ID, and verifying with a
	 * different ID fails the signature check.
	 */
	public static final String USER_ID = "1234567812345678";

	/**
	 * Properties-style lines mapping a character to a glyph ID; the watermark test expects "材料" to
	 * become glyphs "1021 2042".
	 */
	public static final String GLYPHS = "材=1021\n料=2042\n";

	/**
	 * 86,400,000 ms, held as a long so arithmetic with currentTimeMillis stays in long.
	 */
	public static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * Every XML part declares this prefix, so XPath expressions using ofd: resolve after parsing.
	 */
	private static final String NS = "xmlns:ofd=\"http://www.ofdspec.org/2016\"";

	static {
		// Runs once when the class loads, before any constructor, so the "BC" lookups and the
		// sm2p256v1 curve are available.
		Security.addProvider(new BouncyCastleProvider());
	}

	public final KeyPair caKeys;
	public final KeyPair signerKeys;
	public final X509Certificate caCert;
	public final X509Certificate signerCert;
	public final byte[] keyData;
	public final byte[] sealData;

	public OfdFixture() throws Exception {
		caKeys = keyPair("EC", new ECGenParameterSpec("sm2p256v1"));
		signerKeys = keyPair("EC", new ECGenParameterSpec("sm2p256v1"));
		caCert = cert("CN=SM2 CA", caKeys.getPublic(), "CN=SM2 CA", caKeys.getPrivate(), "SM3withSM2");
		signerCert = cert("CN=netseal", signerKeys.getPublic(), "CN=SM2 CA", caKeys.getPrivate(), "SM3withSM2");
		// generate() yields a PEM object and getContent() keeps only its DER bytes: the signer key
		// encrypted under PASSWORD with AES-256-CBC.
		keyData = new PKCS8Generator(PrivateKeyInfo.getInstance(signerKeys.getPrivate().getEncoded()),
				new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC).setProvider("BC")
						.setPassword(PASSWORD.toCharArray()).build()).generate().getContent();
		long now = System.currentTimeMillis();
		// The default seal is valid from one day ago to one day ahead; the expired-seal test calls
		// seal with a window that has already closed.
		sealData = seal(now - DAY, now + DAY);
	}

	public static KeyPair keyPair(String alg, ECGenParameterSpec spec) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(alg, "BC");
		// A null spec leaves the generator at the provider's default parameters, which is how the
		// RSA case is built.
		if (null != spec) {
			generator.initialize(spec);
		}
		return generator.generateKeyPair();
	}

	public static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey issuerKey, String alg)
			throws Exception {
		long now = System.currentTimeMillis();
		// The serial is the current time in milliseconds and validity runs one day either side of
		// now; when subject equals issuer the certificate is self-signed.
		return new JcaX509CertificateConverter().setProvider("BC").getCertificate(new JcaX509v3CertificateBuilder(
				new X500Name(issuer), BigInteger.valueOf(now), new Date(now - DAY), new Date(now + DAY),
				new X500Name(subject), key).build(new JcaContentSignerBuilder(alg).setProvider("BC").build(issuerKey)));
	}

	/**
	 * GB/T 38540 印章, 由根证书的私钥制作
	 */
	public byte[] seal(long validStart, long validEnd) throws Exception {
		// The property info lists only the signer certificate, binding the seal to that
		// certificate.
		SES_ESPropertyInfo property = new SES_ESPropertyInfo(new ASN1Integer(1), new DERUTF8String("testSeal"),
				SES_ESPropertyInfo.CertListType,
				new SES_CertList(new CertInfoList(new ASN1OctetString[] { new DEROctetString(signerCert.getEncoded()) })),
				new ASN1GeneralizedTime(new Date()), new ASN1GeneralizedTime(new Date(validStart)),
				new ASN1GeneralizedTime(new Date(validEnd)));
		// The picture is a single placeholder byte with width and height 40.
		SES_SealInfo sealInfo = new SES_SealInfo(new SES_Header(SES_Header.V4, new DERIA5String("NetSeal")),
				new DERIA5String("1"), property, new SES_ESPictrueInfo(new DERIA5String("PNG"),
						new DEROctetString(new byte[] { 1 }), new ASN1Integer(40), new ASN1Integer(40)), null);
		DEROctetString cert = new DEROctetString(caCert.getEncoded());
		ASN1ObjectIdentifier algId = new ASN1ObjectIdentifier("1.2.156.10197.1.501");

		Signature signature = Signature.getInstance("SM3withSM2", "BC");
		signature.initSign(caKeys.getPrivate());
		// The CA signs the DER sequence of sealInfo, cert and algId, the same three values SESeal
		// carries, so changing any byte of them, as the forged-seal test does, breaks this
		// signature.
		signature.update(new DERSequence(new ASN1Encodable[] { sealInfo, cert, algId }).getEncoded());
		return new SESeal(sealInfo, cert, algId, new DERBitString(signature.sign())).getEncoded();
	}

	/**
	 * A4 页面的 OFD 文档, 第1页含 "申请材料", 字距 5 毫米
	 */
	public static byte[] ofd(int pages) throws Exception {
		// Document.xml is written after the page loop because it needs the page list the loop
		// builds; with pages = 2 the zip holds five entries: OFD.xml, two Content.xml,
		// Document.xml and PublicRes.xml.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		entry(zip, "OFD.xml", "<ofd:OFD " + NS + " Version=\"1.0\"><ofd:DocBody><ofd:DocInfo><ofd:DocID>1</ofd:DocID>"
				+ "</ofd:DocInfo><ofd:DocRoot>Doc_0/Document.xml</ofd:DocRoot></ofd:DocBody></ofd:OFD>");
		StringBuilder pageList = new StringBuilder();
		for (int i = 0; i < pages; i++) {
			// Page IDs count from 1 while page directories count from 0, and BaseLoc is relative
			// to Doc_0.
			pageList.append("<ofd:Page ID=\"" + (i + 1) + "\" BaseLoc=\"Pages/Page_" + i + "/Content.xml\"/>");
			// On page 1, DeltaX "g 3 5" gives three 5 mm steps, so the four characters start at 0,
			// 5, 10 and 15 inside a TextObject whose Boundary begins at x = 20; 材 therefore starts
			// at x = 30.
			String text = i == 0 ? "<ofd:TextCode X=\"0\" Y=\"5\" DeltaX=\"g 3 5\">申请材料</ofd:TextCode>"
					: "<ofd:TextCode X=\"0\" Y=\"5\">第</ofd:TextCode>";
			entry(zip, "Doc_0/Pages/Page_" + i + "/Content.xml", "<ofd:Page " + NS + "><ofd:Content><ofd:Layer ID=\"10\">"
					+ "<ofd:TextObject ID=\"11\" Boundary=\"20 30 100 10\" Font=\"1\" Size=\"5\">" + text
					+ "</ofd:TextObject></ofd:Layer></ofd:Content></ofd:Page>");
		}
		entry(zip, "Doc_0/Document.xml", "<ofd:Document " + NS + "><ofd:CommonData><ofd:MaxUnitID>20</ofd:MaxUnitID>"
				+ "<ofd:PageArea><ofd:PhysicalBox>0 0 210 297</ofd:PhysicalBox></ofd:PageArea>"
				+ "<ofd:PublicRes>PublicRes.xml</ofd:PublicRes></ofd:CommonData><ofd:Pages>" + pageList
				+ "</ofd:Pages></ofd:Document>");
		entry(zip, "Doc_0/PublicRes.xml", "<ofd:Res " + NS + " BaseLoc=\"Res\"><ofd:Fonts>"
				+ "<ofd:Font ID=\"1\" FontName=\"宋体\"/></ofd:Fonts></ofd:Res>");
		zip.close();
		return out.toByteArray();
	}

	private static void entry(ZipOutputStream zip, String name, String xml) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		// Each part gets an XML declaration and is encoded as UTF-8 to match it.
		zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}

	/**
	 * 在当前目录写出 args[0] (TestOfd 或 TestOfd_Me) 读取的文件
	 */
	public static void main(String[] args) throws Exception {
		OfdFixture fixture = new OfdFixture();
		// args[0] must be present; any value other than "TestOfd_Me" selects the other layout.
		boolean me = "TestOfd_Me".equals(args[0]);
		String dir = me ? "F:/temp/seal/" : "F:/temp/";
		String keyDir = me ? dir : dir + "pdf/key/sm2/";
		FileUtil.storeFile(dir + "appSM2ID_SUBCA.cer", fixture.caCert.getEncoded());
		FileUtil.storeFile(dir + (me ? "" : "pdf/key/") + "pfx/netseal.cer", fixture.signerCert.getEncoded());
		FileUtil.storeFile(keyDir + "netseal.pri", fixture.keyData);
		FileUtil.storeFile(keyDir + "netseal.cer", fixture.signerCert.getEncoded());
		FileUtil.storeFile(me ? "f:/temp/seal/seal.seal" : "f:/temp/seal.asn1", fixture.sealData);
		FileUtil.storeFile(dir + (me ? "D.ofd" : "ofd/2.ofd"), ofd(2));
		FileUtil.storeFile("E:/eclipseprj/source2016/NetSeal_sample/conf/parseTTF.properties",
				GLYPHS.getBytes(StandardCharsets.UTF_8));
	}
}
