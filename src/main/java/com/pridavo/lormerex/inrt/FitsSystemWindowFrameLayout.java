/*
 * Keeps this frame layout's top padding equal to the system window top inset while a flag is on,
 * and at zero otherwise. onApplyWindowInsets stores each incoming insets object and recomputes the
 * padding. setFitsSystemWindow changes the flag and recomputes from the stored insets. Both paths
 * go through updatePadding, which always sets left, right and bottom padding to zero. A separate
 * map keyed by id caches views found through findViewById until it is cleared.
 */
package com.pridavo.lormerex.inrt;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import androidx.annotation.RequiresApi;
import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.LinkedHashMap;

public final class FitsSystemWindowFrameLayout extends FrameLayout {
   /**
    * Holds the most recent insets passed to onApplyWindowInsets and stays null until the first one
    * arrives, so enabling the flag before then leaves the padding unchanged.
    */
   public WindowInsets lastWindowInsets;
   public boolean fitsSystemWindow;
   /**
    * Maps a boxed view id to the view found for it.
    */
   public LinkedHashMap viewCache;

   public FitsSystemWindowFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      Intrinsics.checkNotNullParameter(context, "context");
      this.viewCache = new LinkedHashMap();
   }

   // Falls back to defaults for the arguments flagged in mask.
   public FitsSystemWindowFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
      // Bit 2 replaces attrs with null and bit 4 replaces defStyleAttr with 0. For example, mask 6
      // sets both bits, so the one-argument constructor ends up calling (context, null, 0).
      this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyleAttr);
   }

   public FitsSystemWindowFrameLayout(Context context, AttributeSet attrs) {
      this(context, attrs, 0, 4, null);
   }

   public FitsSystemWindowFrameLayout(Context context) {
      this(context, null, 0, 6, null);
   }

   public View _$_findCachedViewById(int id) {
      LinkedHashMap cache = this.viewCache;
      Object cached = cache.get(id);
      Object view = cached;
      // Misses are not cached, so an id that finds nothing is looked up again on every call. A
      // cached view keeps being returned until _$_clearFindViewByIdCache runs.
      if (cached == null) {
         view = this.findViewById(id);
         if (view != null) {
            cache.put(id, view);
         }
      }

      return (View)view;
   }

   public void _$_clearFindViewByIdCache() {
      this.viewCache.clear();
   }

   @Override
   @RequiresApi(Build.VERSION_CODES.KITKAT_WATCH)
   public WindowInsets onApplyWindowInsets(WindowInsets insets) {
      this.lastWindowInsets = insets;
      // The padding is updated before the insets are passed on to FrameLayout.
      this.updatePadding();
      return super.onApplyWindowInsets(insets);
   }

   // Pads the top by the system window inset while fitting is enabled.
   @RequiresApi(Build.VERSION_CODES.KITKAT_WATCH)
   public final void updatePadding() {
      if (this.fitsSystemWindow) {
         WindowInsets insets = this.lastWindowInsets;
         if (insets != null) {
            this.setPadding(0, insets.getSystemWindowInsetTop(), 0, 0);
         }
      } else {
         this.setPadding(0, 0, 0, 0);
      }

   }

   public final boolean getFitsSystemWindow() {
      return this.fitsSystemWindow;
   }

   @RequiresApi(Build.VERSION_CODES.KITKAT_WATCH)
   public final void setFitsSystemWindow(boolean fitsSystemWindow) {
      this.fitsSystemWindow = fitsSystemWindow;
      this.updatePadding();
   }
}
