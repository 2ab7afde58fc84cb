package com.example.federico.stickercreator30.utility;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * App-wide Glide module; its presence lets Glide generate the {@code GlideApp} API.
 */
@GlideModule
public class MyGlideApp extends AppGlideModule {
}
