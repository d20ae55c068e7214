/*
 * Configures Glide through the GlideModule hooks: applyOptions sets the preferred decode format on
 * the builder, and registerComponents registers nothing.
 */
package com.belridor.st12offline;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule
{
    @Override
    public final void applyOptions( Context context, GlideBuilder builder )
    {
        // decode bitmaps as ARGB_8888
        builder.setDecodeFormat( DecodeFormat.PREFER_ARGB_8888 );
    }

    @Override
    public final void registerComponents( Context context, Glide glide )
    {
    }
}
