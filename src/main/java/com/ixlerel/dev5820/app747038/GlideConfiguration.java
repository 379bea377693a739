package com.ixlerel.dev5820.app747038;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(f_2 builder) {
        // Prefers 32-bit bitmaps: full color and alpha, four bytes per pixel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
