package cn.com.brivotia.netseal.common.entity.po;

/**
 * 签章密钥
 */
public class Key {

	// 私钥口令, Base64 编码
	private String keyPwd;

	// 密钥形式, 如 .pri 文件
	private String keyMode;

	// 加密机编号, 0 为软密钥
	private int hsmId;

	public String getKeyPwd() {
		return keyPwd;
	}

	public void setKeyPwd(String keyPwd) {
		this.keyPwd = keyPwd;
	}

	public void setKeyMode(String keyMode) {
		this.keyMode = keyMode;
	}

	public void setHsmId(int hsmId) {
		this.hsmId = hsmId;
	}
}
