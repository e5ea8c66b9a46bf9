package com.mivorio.dev230101.app214369;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
  @Override
  public final void a(GlideBuilder builder) {
    // Asks for ARGB_8888 decoding, at four bytes per pixel.
    builder.g = DecodeFormat.PREFER_ARGB_8888;
  }
}
