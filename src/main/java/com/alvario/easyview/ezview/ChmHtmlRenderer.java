package com.alvario.easyview.ezview;

/**
 * Page events of the document renderers, told to the viewer that shows them: a page was chosen,
 * the scale (a percentage of the document) changed, or the view changed.
 */
public class ChmHtmlRenderer {
    public interface PageListener {
        void onPageChanged(int page);

        void onScaleChanged(float scale);

        void onViewChanged(boolean bookmarkExists);
    }
}
