package com.belridor.st12offline;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
    /**
     * Only the preferred decode format is set here.
     */
    @Override
    public final void a( f_2 builder )
    {
        // decode bitmaps as ARGB_8888
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
