package com.ad4screen.sdk.common.annotations;

/** Marks a class that the embedding app uses or declares. */
public @interface API {
}
