package com.alvario.easyview.ezview;

/**
 * A viewer whose page background colour the tool buttons drawn over it follow (light icons on a
 * dark page and the other way round): the image viewer and the text viewer.
 */
public interface BackColorSource {
    int getBackColorInt();
}
