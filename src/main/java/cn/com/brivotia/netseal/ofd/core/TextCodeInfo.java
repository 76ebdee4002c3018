/*
 * Package-private mutable holder for one text run: its text, its start point and its two offset
 * arrays.
 */
package cn.com.brivotia.netseal.ofd.core;

/**
 * 文字对象中的一段 TextCode
 */
class TextCodeInfo {

	private String codeText;
	private float x;
	private float y;

	/**
	 * Both delta arrays start empty rather than null, so readers can take their length without a
	 * null check unless a setter stores null.
	 */
	private float[] deltaX = {};
	private float[] deltaY = {};

	public void setCodeText(String codeText) {
		this.codeText = codeText;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float[] getDeltaX() {
		return deltaX;
	}

	public void setDeltaX(float[] deltaX) {
		this.deltaX = deltaX;
	}

	public float[] getDeltaY() {
		return deltaY;
	}

	public void setDeltaY(float[] deltaY) {
		this.deltaY = deltaY;
	}
}
