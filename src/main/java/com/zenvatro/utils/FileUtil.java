/*
 * Holds the UTF-8 byte-order mark that DbActivity strips from update replies.
 */
package com.zenvatro.utils;

public class FileUtil
{
	// UTF-8的BOM字符
	public static final byte[] UTF8BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
}
