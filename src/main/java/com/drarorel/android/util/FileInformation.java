package com.drarorel.android.util;

import java.io.FileInputStream;

public class FileInformation {

	/**
	 * Maps 0..15 to a lowercase hex digit: 0..9 add 48 to reach '0'..'9', and 10..15 add 'W' (87),
	 * so 10 becomes 'a'.
	 */
	static byte intdexTobyte(byte nDex) {
		byte chAscii;
		if (nDex <= 9) {
			chAscii = (byte) (nDex + 48);
		} else {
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
			byte[] RetByte = new byte[nMaxByte * 2];
			int n = 0;
			int l = fis.read();
			while (l != -1 && n < nMaxByte) {
				bindata[n] = (byte) l;
				// Two digits per byte, high nibble first; byte 165 gives "a5". Unreadable files
				// return null.
				RetByte[n * 2] = intdexTobyte((byte) (l / 16));
				RetByte[n * 2 + 1] = intdexTobyte((byte) (l % 16));
				l = fis.read();
				n++;
			}
			String sFileSummary = new String(RetByte, 0, n * 2);
			return sFileSummary;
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
