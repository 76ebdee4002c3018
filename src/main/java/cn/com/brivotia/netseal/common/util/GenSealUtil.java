/*
 * Checks an encoded electronic seal before use. It decodes the seal, verifies the maker's
 * signature with the certificate embedded in the seal, and rejects the seal outside its validity
 * window; only then does it return the picture size. Failed checks raise NetSealRuntimeException,
 * while algorithm or key errors from the JCA calls propagate as their own exceptions. A returned
 * SealVO therefore means every check passed.
 */
package cn.com.brivotia.netseal.common.util;

import cn.com.brivotia.netseal.common.entity.vo.asn1.SealVO;
import cn.com.brivotia.netseal.common.exceptions.runtime.NetSealRuntimeException;

import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.ofdrw.gm.ses.v1.SES_ESPictrueInfo;
import org.ofdrw.gm.ses.v4.SESeal;
import org.ofdrw.gm.ses.v4.SES_ESPropertyInfo;

/**
 * 电子印章 (GB/T 38540) 工具类
 */
public class GenSealUtil {

	/**
	 * 验证印章制作者的签名及印章有效期, 返回印章图片尺寸
	 */
	public static SealVO verifySealData(byte[] sealData) throws Exception {
		SESeal seal;
		try {
			// Any decoding failure, including a null or truncated array, is replaced by a single
			// format error.
			seal = SESeal.getInstance(sealData);
		} catch (Exception e) {
			throw new NetSealRuntimeException(80060032, "印章数据格式错误");
		}
		// The verifying public key comes from the certificate carried inside the seal itself.
		X509Certificate makerCert = CertUtil.parseCert(seal.getCert().getOctets()).getX509Cert();

		// The algorithm is looked up by the OID string stored in the seal, so the seal decides
		// which signature scheme the provider uses.
		Signature signature = Signature.getInstance(seal.getSignAlgID().getId(), BouncyCastleProvider.PROVIDER_NAME);
		signature.initVerify(makerCert.getPublicKey());
		// The signed bytes are the DER encoding of a fresh sequence of seal info, certificate and
		// algorithm identifier, in that order. Changing the order or the encoding would make every
		// valid seal fail.
		signature.update(new DERSequence(new ASN1Encodable[] { seal.geteSealInfo(), seal.getCert(), seal.getSignAlgID() })
				.getEncoded());
		if (!signature.verify(seal.getSignedValue().getOctets())) {
			throw new NetSealRuntimeException(80060032, "印章签名验证失败");
		}

		SES_ESPropertyInfo property = seal.geteSealInfo().getProperty();
		Date now = new Date();
		// Both bounds are inclusive: before and after are strict, so a current time exactly at the
		// start or end still passes.
		if (now.before(property.getValidStart().getDate()) || now.after(property.getValidEnd().getDate())) {
			throw new NetSealRuntimeException(80060032, "印章不在有效期内");
		}

		SES_ESPictrueInfo picture = seal.geteSealInfo().getPicture();
		return new SealVO(picture.getWidth(), picture.getHeight());
	}
}
