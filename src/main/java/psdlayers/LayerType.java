package psdlayers;

/**
 * What a layer is in the group structure, from its section divider: a plain layer, a folder
 * (open or closed), or the hidden divider that marks where a folder's layers begin.
 */
public enum LayerType {
    NORMAL,
    FOLDER,
    HIDDEN;

    /** The divider type of an "lsct" block: 1 and 2 are folders, 3 the bounding divider. */
    public static LayerType fromDividerType(int type) {
        switch (type) {
            case 1:
            case 2:
                return FOLDER;
            case 3:
                return HIDDEN;
            default:
                return NORMAL;
        }
    }
}
