/*
 * Wraps one parsed X.509 certificate. CertUtil.parseCert builds it, and callers unwrap it through
 * getX509Cert.
 */
package cn.com.brivotia.netseal.common.entity.vo;

import java.security.cert.X509Certificate;

/**
 * 解析后的证书
 */
public class CertVO {

	private X509Certificate x509Cert;

	public CertVO(X509Certificate x509Cert) {
		this.x509Cert = x509Cert;
	}

	public X509Certificate getX509Cert() {
		return x509Cert;
	}
}
