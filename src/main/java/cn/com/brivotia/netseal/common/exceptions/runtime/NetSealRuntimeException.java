/*
 * Unchecked exception that carries a numeric code alongside its message, so callers can read
 * getCode without declaring throws.
 */
package cn.com.brivotia.netseal.common.exceptions.runtime;

/**
 * 签章系统运行时异常
 */
public class NetSealRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private int code;

	public NetSealRuntimeException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
