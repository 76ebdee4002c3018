/*
 * Maps a signature algorithm OID to a digest name. It reads the Bouncy Castle alias table and cuts
 * the mapped name at its first "WITH".
 */
package cn.com.brivotia.netseal.common.util;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 算法标识工具类
 */
public class OidUtil {

	/**
	 * Only this instance's property table is read; the class does not register it with Security.
	 */
	private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

	/**
	 * 签名算法标识对应的摘要算法, 如 1.2.156.10197.1.501 (SM3withSM2) 为 SM3
	 */
	public static String getHashAlg(String sigAlgOid) {
		String name = PROVIDER.getProperty("Alg.Alias.Signature." + sigAlgOid);
		// The match is case sensitive, so an unknown OID or a name without an uppercase WITH gives
		// null. For example, a mapped value of SHA256WITHRSA yields SHA256.
		if (null == name || !name.contains("WITH")) {
			return null;
		}
		return name.substring(0, name.indexOf("WITH"));
	}
}
