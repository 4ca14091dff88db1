/*
 * Holds the text lines of one page and finds the line under a point.
 */
package com.drarorel.android.cnkireader;

import java.util.ArrayList;

public class PageTextObject {
    public int page;
    public ArrayList<TextLineObject> Lines;

    public PageTextObject(int pageno) {
        page = pageno;
        Lines = new ArrayList<TextLineObject>();
    }

    public void AddLine(int chars, int ySize, int yMax, int[] xLeft,
            int xSize, String text) {

        // With no text and no offsets a new line is appended carrying only its counts; otherwise
        // no line is added and the arguments fill lines already present.
        if (xLeft == null && text == null) {
            Lines.add(new TextLineObject(chars, ySize, yMax,
                    xLeft, xSize, text));
        } else {
            // split text to lines
            char[] pText = new char[text.length()];
            text.getChars(0, text.length(), pText, 0);
            // j walks text and xLeft together: lines of 3 and 5 chars take positions 0-2 and then
            // 3-7, so both arrays need at least the summed char counts.
            int j = 0;
            for (int k = 0; k < Lines.size(); k++) {
                TextLineObject line = Lines.get(k);
                line.text = new String(pText, j, line.chars);
                // Copies into each line's existing xLeft array, which must hold at least
                // line.chars entries.
                System.arraycopy(xLeft, j, line.xLeft, 0, line.chars);
                j += line.chars;
            }
        }
    }

    public TextLineObject hitTest(int x, int y) {
        // The first line in list order whose hitTest accepts the point wins.
        for (int i = 0; i < Lines.size(); i++) {
            if (Lines.get(i).hitTest(x, y)) {
                return Lines.get(i);
            }
        }

        return null;
    }
}
