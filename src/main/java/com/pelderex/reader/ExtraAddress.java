/*
 * Holds up to four address lines as public fields, without logic.
 */
package com.pelderex.reader;

/**
 * 地址信息分行存储（最多四行）
 */
public class ExtraAddress {
	public String addr0;
	public String addr1;
	public String addr2;
	public String addr3;
}
