package com.alvario.easyview.ezview;

import app.epub.EpubContents;

/**
 * Counts the pages of an EPUB book from its contents.
 */
public class EpubPageCounter {

    /**
     * The sum of the chapter page counts; never less than one page past the given page index.
     */
    public static int count(EpubContents contents, String path, int pageIndex) {
        int total = 0;
        if (contents != null) {
            for (Integer pages : contents) {
                if (pages != null && pages > 0) {
                    total += pages;
                }
            }
        }
        return Math.max(total, pageIndex + 1);
    }
}
