/*
 * Carries the picture width and height as ASN.1 integers. GenSealUtil.verifySealData builds one
 * only after the seal's signature and validity window have both passed.
 */
package cn.com.brivotia.netseal.common.entity.vo.asn1;

import org.bouncycastle.asn1.ASN1Integer;

/**
 * 印章 (GB/T 38540) 中的图片尺寸, 单位毫米
 */
public class SealVO {

	private ASN1Integer photoWidth;
	private ASN1Integer photoHeight;

	public SealVO(ASN1Integer photoWidth, ASN1Integer photoHeight) {
		this.photoWidth = photoWidth;
		this.photoHeight = photoHeight;
	}

	public ASN1Integer getPhotoWidth() {
		return photoWidth;
	}

	public ASN1Integer getPhotoHeight() {
		return photoHeight;
	}
}
