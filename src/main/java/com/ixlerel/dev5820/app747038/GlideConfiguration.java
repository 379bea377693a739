/*
 * Configures Glide to prefer decoding images as full 32-bit ARGB_8888 bitmaps, and registers no
 * extra components.
 */
package com.ixlerel.dev5820.app747038;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty because no custom loaders or decoders are added.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
