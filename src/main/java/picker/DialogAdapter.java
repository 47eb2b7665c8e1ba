package picker;

import android.content.DialogInterface;

/**
 * Listener of a file picker. Each event has a default that lets the picker go on: a file click
 * and a folder change are taken as handled, and the OK button closes the picker. Return false to
 * keep the picker open.
 */
public abstract class DialogAdapter
{
    /** The picker was dismissed or its cancel button pressed. */
    public void onClose( DialogInterface dialog )
    {
    }

    /** The OK button was pressed with the chosen file, or the shown folder in a folder picker. */
    public boolean onSelect( DialogInterface dialog, String path )
    {
        return true;
    }

    /** A file in the list was clicked. */
    public boolean onFileClicked( DialogInterface dialog, String path )
    {
        return true;
    }

    /** The picker went into another folder. */
    public boolean onFolderChanged( DialogInterface dialog, String path )
    {
        return true;
    }
}
