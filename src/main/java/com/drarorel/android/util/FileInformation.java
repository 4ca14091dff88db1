/*
 * Reads at most nMaxByte bytes from the start of the file at sPath and returns them as a lowercase
 * hex string with two digits per byte. It returns null if the file cannot be opened or read.
 */
package com.drarorel.android.util;

import java.io.FileInputStream;

public class FileInformation {

	static byte toHexDigit(byte nDex) {
		byte chAscii;
		if (nDex <= 9) {
			chAscii = (byte) (nDex + 48);
		} else {
			// 'W' is 87, so 10 becomes 97 ('a') and 15 becomes 102 ('f'). For example, 0x3C gives
			// '3' then 'c'.
			chAscii = (byte) (nDex + 'W');
		}
		return chAscii;
	}

	@SuppressWarnings("resource")
	public static String getFileSummary(String sPath, int nMaxByte) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(sPath);
			byte[] bindata = new byte[nMaxByte];
			byte[] hexBytes = new byte[nMaxByte * 2];
			int n = 0;
			int b = fis.read();
			while (b != -1 && n < nMaxByte) {
				bindata[n] = (byte) b;
				hexBytes[n * 2] = toHexDigit((byte) (b / 16));
				hexBytes[n * 2 + 1] = toHexDigit((byte) (b % 16));
				b = fis.read();
				n++;
			}
			// Only the n bytes actually read are used, so a short file gives 2*n characters.
			return new String(hexBytes, 0, n * 2);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fis.close();
			} catch (Exception e) {
			}
		}
		return null;
	}
}
