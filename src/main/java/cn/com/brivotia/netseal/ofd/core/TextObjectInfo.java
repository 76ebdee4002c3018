/*
 * Holds what parseContentDoc extracts from one TextObject: the Boundary origin and size, the CTM
 * scale and offset terms, font size and HScale, the joined text, its inclusive range in the page
 * string, and per-character coordinates. The getters for ctma, ctmd and hScale treat 0 as unset
 * and replace it with 1, so a missing attribute leaves scaling unchanged.
 */
package cn.com.brivotia.netseal.ofd.core;

class TextObjectInfo {

	private int ID;
	private String text;
	private float bounX;
	private float bounY;
	private float bounW;
	private float bounH;

	private float ctma;
	private float ctmd;
	private float ctme;
	private float ctmf;

	private float size;

	private float hScale;

	/**
	 * Inclusive range of this object's characters in TextFinder's page string; the offset i −
	 * pageIndexStart indexes textX and textY.
	 */
	private int pageIndexStart;
	private int pageIndexEnd;

	/**
	 * These hold boxed Float values from List.toArray, so callers cast each element; both are
	 * empty until set.
	 */
	private Object[] textX = {};
	private Object[] textY = {};

	/**
	 * Glyph width (size × hScale × ctma) and height (size × ctmd), used to extend the end corner
	 * of a match.
	 */
	private float textW;
	private float textH;

	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		ID = iD;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public float getBounX() {
		return bounX;
	}

	public void setBounX(float bounX) {
		this.bounX = bounX;
	}

	public float getBounY() {
		return bounY;
	}

	public void setBounY(float bounY) {
		this.bounY = bounY;
	}

	public float getBounW() {
		return bounW;
	}

	public void setBounW(float bounW) {
		this.bounW = bounW;
	}

	public float getBounH() {
		return bounH;
	}

	public void setBounH(float bounH) {
		this.bounH = bounH;
	}

	/**
	 * Writes 1 back into the field on the first read that finds 0, so later reads and the glyph
	 * width computed from this value agree.
	 */
	public float getCtma() {
		if (ctma == 0) {
			ctma = 1;
		}
		return ctma;
	}

	public void setCtma(float ctma) {
		this.ctma = ctma;
	}

	public float getCtmd() {
		if (ctmd == 0) {
			ctmd = 1;
		}
		return ctmd;
	}

	public void setCtmd(float ctmd) {
		this.ctmd = ctmd;
	}

	public float getCtme() {
		return ctme;
	}

	public void setCtme(float ctme) {
		this.ctme = ctme;
	}

	public float getCtmf() {
		return ctmf;
	}

	public void setCtmf(float ctmf) {
		this.ctmf = ctmf;
	}

	public float getSize() {
		return size;
	}

	public void setSize(float size) {
		this.size = size;
	}

	public float gethScale() {
		if (hScale == 0) {
			hScale = 1;
		}
		return hScale;
	}

	public void sethScale(float hScale) {
		this.hScale = hScale;
	}

	public int getPageIndexStart() {
		return pageIndexStart;
	}

	public void setPageIndexStart(int pageIndexStart) {
		this.pageIndexStart = pageIndexStart;
	}

	public int getPageIndexEnd() {
		return pageIndexEnd;
	}

	public void setPageIndexEnd(int pageIndexEnd) {
		this.pageIndexEnd = pageIndexEnd;
	}

	public Object[] getTextX() {
		return textX;
	}

	public void setTextX(Object[] textX) {
		this.textX = textX;
	}

	public Object[] getTextY() {
		return textY;
	}

	public void setTextY(Object[] textY) {
		this.textY = textY;
	}

	public float getTextW() {
		return textW;
	}

	public void setTextW(float textW) {
		this.textW = textW;
	}

	public float getTextH() {
		return textH;
	}

	public void setTextH(float textH) {
		this.textH = textH;
	}

}
