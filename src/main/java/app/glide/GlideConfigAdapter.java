/*
 * Gives Glide component registration an empty default that subclasses may override.
 */
package app.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

public abstract class GlideConfigAdapter
{
    public void registerComponents(Context context, Glide glide, Registry registry) {}
}
