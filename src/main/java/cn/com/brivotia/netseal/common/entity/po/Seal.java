/*
 * Holds a seal's id, name, type, generation time and validity bounds. The class has only setters,
 * so nothing in it reads these fields back.
 */
package cn.com.brivotia.netseal.common.entity.po;

/**
 * 印章
 */
public class Seal {

	private Long id;
	private String name;
	private int type;
	private long generateTime;
	private long notBefor;
	private long notAfter;

	public void setId(Long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setGenerateTime(long generateTime) {
		this.generateTime = generateTime;
	}

	public void setNotBefor(long notBefor) {
		this.notBefor = notBefor;
	}

	public void setNotAfter(long notAfter) {
		this.notAfter = notAfter;
	}
}
