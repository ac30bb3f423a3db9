/*
 * Plain holder for a type, three parameters and a path, each starting as an empty string.
 */
package com.zenralia.smgmedia;

public class SmgMediaUserData {
	/**
	 * 类型
	 */
	public String strType = "";
	/**
	 * 参数1
	 */
	public String strPara1 = "";
	/**
	 * 参数2
	 */
	public String strPara2 = "";
	/**
	 * 参数3
	 */
	public String strPara3 = "";
	/**
	 * 路径
	 */
	public String strPath = "";
}
