package com.drarorel.android.cnkireader;

import java.util.ArrayList;
import java.util.List;

public class FontList {
	public static final String TAG = "FontList";
	public class FontInfo {
		public String face;
		public int charset;
		public int langid;
		public FontInfo(String face, int charset, int langid) {
			this.face = face;
			this.charset = charset;
			this.langid = langid;
		}
	}
	public List<FontInfo> fontList = new ArrayList<FontInfo>();
	
	public void AddFont(String face, int charset, int langid) {
		fontList.add(new FontInfo(face, charset, langid));
	}

	/**
	 * Each face is replaced from fixed-width slots. Entry i takes lengths[i] chars starting at
	 * i*len, so with len 32 entry 2 starts at 64. lengths and faces must cover every entry.
	 */
	public void End(int[] lengths, char[] faces, int len) {
		for (int i = 0; i < fontList.size(); i++) {
			fontList.get(i).face = new String(faces, i*len, lengths[i]);
		}
	}
	public List<String> getFontList(int charset) {
		List<String> faces = new ArrayList<String>();
		for (int i = 0; i < fontList.size(); i++) {
			FontInfo fontInfo = fontList.get(i);
			// Only langid 1033 entries match. A repeated face is kept once, in first-seen order.
			if (fontInfo.charset == charset && fontInfo.langid == 1033)
			{
				if (!faces.contains(fontInfo.face)) {
					faces.add(fontInfo.face);
				}
			}
		}
		return faces;
	}
}
