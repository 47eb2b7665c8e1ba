/*
 * Declares two Glide setup hooks: one adjusts GlideBuilder options, the other registers components
 * in the Registry.
 */
package app.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;

public interface GlideConfigurer
{
    void applyOptions(Context context, GlideBuilder builder);
    void registerComponents(Context context, Glide glide, Registry registry);
}
