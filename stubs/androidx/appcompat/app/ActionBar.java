/*
 * Stand-in for androidx.appcompat.app.ActionBar (AndroidX is not served from Maven Central): the
 * activity's action bar, handing on to the platform's one.
 */
package androidx.appcompat.app;

public abstract class ActionBar {
    public abstract void show();

    public abstract void hide();

    public abstract boolean isShowing();

    public abstract void setTitle(CharSequence title);

    public abstract void setTitle(int resId);

    public abstract CharSequence getTitle();

    public abstract void setDisplayHomeAsUpEnabled(boolean showHomeAsUp);

    public abstract void setDisplayShowTitleEnabled(boolean showTitle);

    public abstract int getHeight();

    /** The platform action bar under the appcompat name. */
    static ActionBar wrap(final android.app.ActionBar bar) {
        if (bar == null) {
            return null;
        }
        return new ActionBar() {
            @Override
            public void show() {
                bar.show();
            }

            @Override
            public void hide() {
                bar.hide();
            }

            @Override
            public boolean isShowing() {
                return bar.isShowing();
            }

            @Override
            public void setTitle(CharSequence title) {
                bar.setTitle(title);
            }

            @Override
            public void setTitle(int resId) {
                bar.setTitle(resId);
            }

            @Override
            public CharSequence getTitle() {
                return bar.getTitle();
            }

            @Override
            public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
                bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
            }

            @Override
            public void setDisplayShowTitleEnabled(boolean showTitle) {
                bar.setDisplayShowTitleEnabled(showTitle);
            }

            @Override
            public int getHeight() {
                return bar.getHeight();
            }
        };
    }
}
