/*
 * Enumerates named actions whose numeric code is the declaration ordinal, so fromCode(3) gives
 * PREPARE and any unmatched code gives NONE. Reordering the constants changes every code.
 */
package app.dropbox;

public enum ScanAction
{
	NONE,
	USER_PROCESS,
	DEVICE_UPDATE,
	PREPARE,
	PREPARE_OK,
	CONNECT,
	CONNECT_OK,
	CONNECT_ERROR,
	LIST,
	OPEN,
	OPEN_STREAM,
	OPEN_TWOPAGE,
	DOWN,
	COPY,
	MOVE,
	DELETE,
	RENAME,
	NEW_FOLDER,
	PREV_NEXT,
	SYNC_COPY,
	CONFIG_COPY,
	;
	
	public static ScanAction fromCode(final int code)
	{
		for(final ScanAction item : values())
		{
			if(item.code() == code) { return item; }
		}
		return NONE;
	}
	
	public int code() { return ordinal(); }
}
