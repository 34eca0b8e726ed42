/*
 * An empty RectF subclass; the annotation silences lint's missing Parcelable CREATOR warning.
 */
package com.elvetia.lib.face;

import android.annotation.SuppressLint;
import android.graphics.RectF;

@SuppressLint("ParcelCreator")
public class AnimateRect extends RectF {
}
