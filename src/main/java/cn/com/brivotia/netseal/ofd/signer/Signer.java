package cn.com.brivotia.netseal.ofd.signer;

import cn.com.brivotia.netseal.ofd.util.OfdUtil;

/**
 * OFD 签章的签名者
 */
public interface Signer {

	String getProviderName();

	String getCompany();

	String getVersion();

	/**
	 * 签名算法标识
	 */
	String getSignMethod();

	String getSignDateTime();

	/**
	 * 摘要算法标识
	 */
	String getDigestMethod();

	byte[] getHashData(byte[] data);

	/**
	 * 对 signDirPath/Signature.xml 签名, 返回 SignedValue.dat 的内容
	 */
	byte[] getStampData(String signDirPath, OfdUtil ofdUtil) throws Exception;

	/**
	 * 验证 signDirPath/SignedValue.dat, 失败时抛出异常
	 */
	void verifyStampData(String signDirPath, OfdUtil ofdUtil) throws Exception;

	byte[] getSeal();
}
