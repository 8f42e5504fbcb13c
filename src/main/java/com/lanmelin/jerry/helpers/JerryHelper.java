/*
 * Base for drawable screens: it holds the Context and Canvas given at construction, subclasses
 * implement draw, and shouldDisplay returns true unless a subclass overrides it.
 */
package com.lanmelin.jerry.helpers;

import android.content.Context;
import android.graphics.Canvas;

public abstract class JerryHelper {
  private final Context context;
  private final Canvas canvas;

  final Context getContext() {
    return context;
  }

  final Canvas getCanvas() {
    return canvas;
  }

  JerryHelper(Context context, Canvas canvas) {
    this.context = context;
    this.canvas = canvas;
  }

  public boolean shouldDisplay() {
    return true;
  }

  public abstract void draw();
}
