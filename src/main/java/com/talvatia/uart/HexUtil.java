/*
 * Converts between byte arrays and uppercase hexadecimal text at two characters per byte, and
 * builds paths under the debug log directory.
 */
package com.talvatia.uart;

import app.debug.DebugHelper;

public class HexUtil {
	public static final String toHexString(byte[] data) {
		StringBuffer sb = new StringBuffer(data.length);
		String sTemp;
		for (int i = 0; i < data.length; i++) {
			// Masking with 0xFF turns a negative byte such as -1 into FF instead of a
			// sign-extended value; single digits are zero-padded, so 10 becomes 0A.
			sTemp = Integer.toHexString(0xFF & data[i]);
			if (sTemp.length() < 2) {
				sb.append(0);
			}
			sb.append(sTemp.toUpperCase());
		}
		return sb.toString();
	}

	public static String getLogDirectoryPath() {
		return DebugHelper.getLogDirectory().toString();
	}

	public static String getCachePath() { return getLogDirectoryPath(); }

	public static String getTempDirPath() { return DebugHelper.getLogDirectory() + "/Northwind/ImageTemp/"; }

	public static byte[] hexToBytes(String hex){
		// Reads two characters per byte, high nibble first: 1F gives 1 shifted left by 4, ORed
		// with 15, which is 0x1F. An odd trailing character is ignored because the length is
		// halved downward.
		byte[] b = new byte [hex.length() / 2];
		char[] chars = hex.toCharArray();
		for(int i = 0, j = 0; j < b.length; j++) {
			b[j] = (byte) (hexCharToByte(chars[i++]) << 4 | hexCharToByte(chars[i++]));
		}
		return b;
	}

	private static byte hexCharToByte(char c) {
		return (byte)"0123456789ABCDEF".indexOf(c);
	}

}
