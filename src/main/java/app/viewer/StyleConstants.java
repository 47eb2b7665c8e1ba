/*
 * Declares two implicitly static final constants: a FontSize and one shared CacheManager.
 */
package app.viewer;

import app.settings3.FontSize;

interface StyleConstants {
    FontSize Max = FontSize.NORMAL;
    CacheManager defaults = new CacheManager();
}
