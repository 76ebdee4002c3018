/*
 * Turns encoded certificate bytes into a CertVO through the Bouncy Castle X.509 factory. Any
 * failure, including a checked certificate exception, is wrapped in a NetSealRuntimeException that
 * keeps the underlying message text.
 */
package cn.com.brivotia.netseal.common.util;

import cn.com.brivotia.netseal.common.entity.vo.CertVO;
import cn.com.brivotia.netseal.common.exceptions.runtime.NetSealRuntimeException;

import java.io.ByteArrayInputStream;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 证书工具类, 国密证书由 BouncyCastle 解析
 */
public class CertUtil {

	static {
		// Registers the provider when the class loads, so the lookup by provider name in parseCert
		// can find it.
		Security.addProvider(new BouncyCastleProvider());
	}

	public static CertVO parseCert(byte[] certData) {
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509", BouncyCastleProvider.PROVIDER_NAME);
			return new CertVO((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certData)));
		} catch (Exception e) {
			// Catches every exception, so null input, bad encoding or a missing provider all
			// surface as the same runtime error with the cause's message appended.
			throw new NetSealRuntimeException(80060032, "证书解析失败: " + e.getMessage());
		}
	}
}
