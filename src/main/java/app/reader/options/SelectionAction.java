/*
 * Maps an ordinal to the action run on selected text, falling back to COPY for an unknown number
 * such as 7.
 */
package app.reader.options;

public enum SelectionAction {
    SEARCH, TRANSLATE, COPY, TTS_PLAY_CUR, EDIT;

    public static SelectionAction fromValue(int value) {
        for (SelectionAction action : values()) {
            if (value == action.getValue()) return action;
        }
        return COPY;
    }

    public int getValue() {
        return ordinal();
    }
}
