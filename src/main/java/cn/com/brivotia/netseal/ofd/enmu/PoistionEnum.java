package cn.com.brivotia.netseal.ofd.enmu;

/**
 * 文萃中查询类型定位
 */
public enum PoistionEnum {
	/**
	 * 普通文萃中关键字
	 */
	TEXT,

	/**
	 * boundary区域
	 */
	RECT,

	/**
	 * 骑缝章
	 */
	QFZ,

	/**
	 * xy定位
	 */
	XY,
	
	/**
	 * 文萃中查询关键字树
	 */
	TREE
}
