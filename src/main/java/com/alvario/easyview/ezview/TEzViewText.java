package com.alvario.easyview.ezview;

import app.charset.TextEncoding;

/**
 * The text view: the open file (its entry string and the one it was opened under), the loaded
 * text buffer and its row starts, and the reading position.
 */
public class TEzViewText {
    protected String fileName = "";
    protected String fileNameOld = "";
    protected TextEncoding encodeType = TextEncoding.ttAuto;
    /** Length of the loaded text buffer, in characters. */
    protected int fileBufLen;
    /** Character position where each laid-out row starts. */
    protected int[] rowStarts = new int[0];
    /** Current (top) row. */
    protected int row;
    /** Last row shown on the page. */
    protected int lastRow = -1;
    /** Reading position in the buffer. */
    protected int lastPos;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String name) {
        fileName = name == null ? "" : name;
    }

    public void setFileNameOld(String name) {
        fileNameOld = name == null ? "" : name;
    }

    public int getFileBufLen() {
        return fileBufLen;
    }

    public int getRow() {
        return row;
    }

    /**
     * Character position where the row starts; rows past the end give the buffer length.
     */
    public int getRowPosition(int aRow) {
        if (aRow < 0 || rowStarts.length == 0) {
            return 0;
        }
        if (aRow >= rowStarts.length) {
            return fileBufLen;
        }
        return rowStarts[aRow];
    }

    public int getLastPos() {
        return lastPos;
    }

    public TextEncoding getEncodeType() {
        return encodeType;
    }

    /**
     * The last row shown, or def when nothing is laid out.
     */
    public int getLastLine(int def) {
        return lastRow < 0 ? def : lastRow;
    }
}
