/*
 * Implements the Signer contract with a private key held in memory. getStampData hashes a
 * signature directory's Signature.xml with SM3 and wraps that hash with the seal, the current time
 * and the file path. It then signs the result with SM3withSM2 using the decrypted PKCS#8 key and
 * returns the encoded structure. verifyStampData reverses this: it re-hashes Signature.xml,
 * compares the hashes and checks the signature with the embedded certificate. When enabled, it
 * also checks that certificate against a root table and a CRL. Both paths share one SM2 setup
 * bound to userId, so signer and verifier must use the same value.
 */
package cn.com.brivotia.netseal.ofd.signer;

import cn.com.brivotia.netseal.common.algorithm.sm3.SM3Util;
import cn.com.brivotia.netseal.common.entity.po.Key;
import cn.com.brivotia.netseal.common.exceptions.runtime.NetSealRuntimeException;
import cn.com.brivotia.netseal.common.util.CertUtil;
import cn.com.brivotia.netseal.ofd.util.OfdUtil;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jcajce.spec.SM2ParameterSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.ofdrw.gm.ses.v4.SESeal;
import org.ofdrw.gm.ses.v4.SES_Signature;
import org.ofdrw.gm.ses.v4.TBS_Sign;

/**
 * 服务器端持有私钥的签名者, 按 GB/T 38540 生成与验证电子签章数据
 */
public class SignerByServer implements Signer {

	/**
	 * Returned by getSignMethod and also embedded as the algorithm identifier in every signature
	 * that getStampData builds.
	 */
	private static final String SM3_WITH_SM2 = "1.2.156.10197.1.501";

	/**
	 * Returned by getDigestMethod; getHashData always computes SM3 to match it.
	 */
	private static final String SM3 = "1.2.156.10197.1.401";

	private static final String BC = BouncyCastleProvider.PROVIDER_NAME;

	static {
		// Registers Bouncy Castle before any instance exists, because every Signature, key
		// converter and certificate check here names that provider explicitly.
		Security.addProvider(new BouncyCastleProvider());
	}

	private Key key;
	/**
	 * Encrypted PKCS#8 private key. It is decrypted again on each signing call and never cached.
	 */
	private byte[] keyData;
	/**
	 * Embedded in each signature this instance produces. Verification instead uses whichever
	 * certificate the stamp carries.
	 */
	private byte[] certData;
	private byte[] sealData;
	/**
	 * Maps an issuer DN string to its trusted root. Keys must match the text of
	 * getIssuerDN().getName() exactly.
	 */
	private Hashtable<String, X509Certificate> rootHt;
	private X509CRL crl;
	/**
	 * SM2 signer identity fed into both signing and verification; a mismatch makes otherwise valid
	 * signatures fail.
	 */
	private byte[] userId;
	/**
	 * verifyCrl only matters when verifyCert is set, because checkCert is the only place it is
	 * read.
	 */
	private boolean verifyCert;
	private boolean verifyCrl;

	public SignerByServer(Key key, byte[] keyData, byte[] certData, byte[] sealData,
			Hashtable<String, X509Certificate> rootHt, X509CRL crl, byte[] userId, boolean verifyCert,
			boolean verifyCrl) {
		this.key = key;
		this.keyData = keyData;
		this.certData = certData;
		this.sealData = sealData;
		this.rootHt = rootHt;
		this.crl = crl;
		this.userId = userId;
		this.verifyCert = verifyCert;
		this.verifyCrl = verifyCrl;
	}

	/**
	 * Parses certData afresh on every call; nothing is cached.
	 */
	public X509Certificate getCert() {
		return CertUtil.parseCert(certData).getX509Cert();
	}

	@Override
	public String getProviderName() {
		return "NetSeal";
	}

	@Override
	public String getCompany() {
		return "brivotia";
	}

	@Override
	public String getVersion() {
		return "1.0";
	}

	@Override
	public String getSignMethod() {
		return SM3_WITH_SM2;
	}

	@Override
	public String getSignDateTime() {
		// Uses the JVM default time zone. A new formatter is made per call, which avoids sharing a
		// SimpleDateFormat across threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	@Override
	public String getDigestMethod() {
		return SM3;
	}

	@Override
	public byte[] getHashData(byte[] data) {
		return SM3Util.hash(data);
	}

	@Override
	public byte[] getSeal() {
		return sealData;
	}

	@Override
	public byte[] getStampData(String signDirPath, OfdUtil ofdUtil) throws Exception {
		// Paths are joined with "/". The same relative path, prefixed with "/", is recorded in the
		// signed structure as the protected file's name.
		String signaturePath = signDirPath + "/Signature.xml";
		// Arguments follow the TBS_Sign constructor order: the integer 4, the decoded seal, the
		// current time, the SM3 hash of Signature.xml as a bit string, the path, and null for the
		// last field.
		TBS_Sign toSign = new TBS_Sign(new ASN1Integer(4), SESeal.getInstance(sealData),
				new ASN1GeneralizedTime(new Date()), new DERBitString(getHashData(ofdUtil.getFileByte(signaturePath))),
				new DERIA5String("/" + signaturePath), null);

		// The signature covers the encoding of toSign, so verifyStampData must re-encode the same
		// structure to check it.
		Signature signature = sm2Signature();
		signature.initSign(getPrivateKey());
		signature.update(toSign.getEncoded());

		// Bundles toSign, the signer certificate, the algorithm OID and the signature value, with
		// null for the last field.
		return new SES_Signature(toSign, new DEROctetString(certData), new ASN1ObjectIdentifier(SM3_WITH_SM2),
				new DERBitString(signature.sign()), null).getEncoded();
	}

	@Override
	public void verifyStampData(String signDirPath, OfdUtil ofdUtil) throws Exception {
		SES_Signature sesSignature = SES_Signature.getInstance(ofdUtil.getFileByte(signDirPath + "/SignedValue.dat"));
		TBS_Sign toSign = sesSignature.getToSign();

		byte[] signatureXml = ofdUtil.getFileByte(signDirPath + "/Signature.xml");
		// The hash comparison runs first, so an edited Signature.xml is reported as a digest
		// mismatch before any signature check.
		if (!Arrays.equals(toSign.getDataHash().getOctets(), getHashData(signatureXml))) {
			throw new NetSealRuntimeException(80060032, "文件摘要值不匹配, " + signDirPath + "/Signature.xml");
		}

		// The certificate comes from the stamp, not from certData. This instance can therefore
		// verify stamps made by other signers, as long as they used the same userId.
		X509Certificate cert = CertUtil.parseCert(sesSignature.getCert().getOctets()).getX509Cert();
		Signature signature = sm2Signature();
		signature.initVerify(cert.getPublicKey());
		signature.update(toSign.getEncoded());
		if (!signature.verify(sesSignature.getSignature().getOctets())) {
			throw new NetSealRuntimeException(80060032, "签名值验证失败, " + signDirPath);
		}

		// When verifyCert is false, the certificate is not checked against any root, validity
		// period or CRL.
		if (verifyCert) {
			checkCert(cert);
		}
	}

	private void checkCert(X509Certificate cert) {
		// The issuer DN text is the lookup key, so a root is found only if rootHt was filled with
		// the identical string form.
		X509Certificate root = rootHt.get(cert.getIssuerDN().getName());
		if (null == root) {
			throw new NetSealRuntimeException(80060032, "找不到签名证书的颁发者: " + cert.getIssuerDN().getName());
		}
		try {
			// Checks the issuer's signature with the root's key, then the current validity period.
			// Either failure becomes one runtime error carrying the cause's message.
			cert.verify(root.getPublicKey(), BC);
			cert.checkValidity();
		} catch (Exception e) {
			throw new NetSealRuntimeException(80060032, "签名证书验证失败: " + e.getMessage());
		}
		// Revocation is tested only if verifyCrl is set and a CRL was supplied; with no CRL this
		// check is skipped.
		if (verifyCrl && null != crl && crl.isRevoked(cert)) {
			throw new NetSealRuntimeException(80060032, "签名证书已吊销");
		}
	}

	private Signature sm2Signature() throws Exception {
		Signature signature = Signature.getInstance("SM3withSM2", BC);
		// Binding userId as the SM2 identity changes the computed digest. Signing and verifying
		// both get their Signature here, so they always use the same identity bytes.
		signature.setParameter(new SM2ParameterSpec(userId));
		return signature;
	}

	private PrivateKey getPrivateKey() throws Exception {
		// The stored password is Base64 text, decoded and read as UTF-8. A malformed Base64 value
		// throws here, before the try, so it is not wrapped as a decryption failure.
		char[] password = new String(Base64.getDecoder().decode(key.getKeyPwd()), StandardCharsets.UTF_8).toCharArray();
		try {
			// Decrypts and converts the key with Bouncy Castle on every call. A wrong password or
			// corrupt key data is reported as a decryption failure carrying the cause's message.
			PrivateKeyInfo keyInfo = new PKCS8EncryptedPrivateKeyInfo(keyData)
					.decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(BC).build(password));
			return new JcaPEMKeyConverter().setProvider(BC).getPrivateKey(keyInfo);
		} catch (Exception e) {
			throw new NetSealRuntimeException(80060032, "私钥解密失败: " + e.getMessage());
		}
	}
}
