/*
 * Abstract callback that reports a selected name and a changed FileKind item.
 */
package app.settings3;

public abstract class SelectionCallback
{
    public abstract void onSelected( String name );

    public abstract void onItemChanged( FileKind file_kind );
}
