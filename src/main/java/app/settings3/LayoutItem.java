package app.settings3;

/**
 * Identifiers for toolbar and layout slots. SPACE, SPACE_BIG and NONE are fillers, not buttons.
 * The enum has no int or string conversion of its own, so any stored form depends on code outside
 * this file.
 */
public enum LayoutItem {
    SPACE,              //spacer
    SPACE_BIG,          //big spacer
    NONE,               //empty

    BUTTON_IMAGE_LIST,      //image file list
    BUTTON_TITLE_LIST,      //title list
    BUTTON_FILE_LIST,       //file list
    BUTTON_FOLDER_LIST,     //folder list
    BUTTON_BOOKMARK_LIST,   //bookmark list
    BUTTON_BOOKMARK_ADD,    //bookmark add
    BUTTON_SPLIT,      		//split data
    BUTTON_ENCODE,   		//encode
    BUTTON_MARGIN,			//webtoon margin
    BUTTON_FONT,			//toon font	
	BUTTON_EFFECT,			//toon effect	
	BUTTON_COLOR,			//toon color
    BUTTON_ROTATE,               //rotate button
    BUTTON_CROP,                 //crop button
    BUTTON_CROP_AUTO,                 //auto crop button
    BUTTON_ANI_GIF,              //ANI & GIF play

    BUTTON_TTS,                  //text to speaker button
    BUTTON_TTS_START,            //text to speaker start button
    BUTTON_AUTO_SCROLL,
    BUTTON_FURIGANA,

    BUTTON_SCREEN_ROTATE,           //toggle button
    BUTTON_SCREEN_BRIGHT,           //big button
    BUTTON_TOUCH_SETTING,

    BUTTON_FIND,

    BUTTON_SYNC_MENU,               //sync

    BUTTON_QUICK_MENU,              //quick menu

    /**
     * MAIN_ entries are main-screen controls rather than toolbar buttons; that split is by name
     * only, nothing in this enum enforces it.
     */
    MAIN_PAGE_MOVE,     //view page move bar
    MAIN_CHECKBOX,      //select check
    MAIN_FILTER,        //filter
    MAIN_LIST_OPTION,   //option/grid

    MAIN_APP_OPTION,    //image,text,file list option toolbar

    ;

}
