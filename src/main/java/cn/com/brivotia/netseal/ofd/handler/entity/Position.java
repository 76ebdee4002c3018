/*
 * Plain mutable x/y pair. The class fixes neither unit nor origin, so callers must agree on both.
 */
package cn.com.brivotia.netseal.ofd.handler.entity;

/**
 * 签章在页面上的位置
 */
public class Position {

	private float x;
	private float y;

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
}
