/*
 * Holds reader display options (split view, padding, cropping, touch and key actions, titles,
 * auto-scroll timing) as protected fields whose defaults are set where they are declared. There
 * are no methods, so subclasses and code in this package read and change the fields directly.
 */
package app.viewer;

import app.reader.options.AutoScrollType;
import app.reader.options.BackColorMode;
import app.reader.options.ListIndexMapper;
import app.reader.options.PageDirection;
import app.reader.options.PageViewMode;
import app.reader.options.TouchMode;
import app.reader.options.ViewDirection;

import app.decode.CacheConfig;

import app.decode.QualityLevel;

import com.alvario.easyview.ezview.ViewOption;

import app.settings3.PageFlipStyle;
import app.settings3.ReaderAction;

public class DisplaySettings {
	/**
	 * The four split fields, together with splitRatio, start from the enum defaults shown plus a
	 * zero offset, so a new instance is usable before any stored value is applied.
	 */
	protected ViewDirection splitDirection = ViewDirection.LEFT_RIGHT;
	protected PageViewMode splitMode = PageViewMode.AUTO;
	protected int splitOffset = 0;
	protected BackColorMode dividerColor = BackColorMode.BLACK;

	protected CacheConfig alignMode = CacheConfig.AUTO;
	protected int splitRatio = 50;
	/**
	 * All four paddings start at zero, and so do cutTop and cutBottom below.
	 */
	protected int paddingLeft = 0;
	protected int paddingTop = 0;
	protected int paddingRight = 0;
	protected int paddingBottom = 0;
	protected QualityLevel levelStyle = QualityLevel.LEVEL_1;

	protected TouchMode stackMode = TouchMode.TOP_BOTTOM;
	protected boolean showGuides = true;

	protected PageDirection touchMode = PageDirection.VIEW_DIRECTION;
	protected PageFlipStyle edgeMode = PageFlipStyle.NONE;
	protected boolean mirrorHorizontal = false;
	protected boolean mirrorVertical = true;
	protected boolean invertTouch = false;
	protected boolean lockRotation = false;

	protected ViewOption.ScaleUnit zoomUnit = ViewOption.ScaleUnit.PERCENT;
	protected int zoomStep = 10;

	/**
	 * A pair of actions, one for each side, starting as opposite page moves.
	 */
	protected ReaderAction leftAction = ReaderAction.PAGE_PREV;
	protected ReaderAction rightAction = ReaderAction.PAGE_NEXT;

	protected ListIndexMapper closeMode = ListIndexMapper.CLOSE;

	protected boolean showTitle = true;
	protected boolean showIndex = true;

	protected int timeoutMillis = 30000;
	protected int repeatCount = 1;
	protected AutoScrollType viewType = AutoScrollType.PAGE;
	protected int startIndex = 0;

	protected int cutTop = 0;
	protected int cutBottom = 0;
	/**
	 * These three defaults come from each type's own parser instead of a constant, so whatever
	 * that parser returns for an empty name becomes the starting value here.
	 */
	protected QualityLevel autoCropType = QualityLevel.fromName("");
	protected PageFlipStyle pageAnimation = PageFlipStyle.fromString("");
	protected TouchMode pageMove = TouchMode.parse("");
	protected boolean ttsControlButton = false;
}
