/*
 * Collects static view helpers: keyboard control, unit conversion, dialog sizing, offsets of a
 * view within an ancestor, display orientation and rotation, a layout check and spinner selection
 * by id. getMaxTextureSize caches the GPU texture limit, trying an OpenGL ES 1.0 query and then an
 * EGL pbuffer query. FileUtils uses that limit to bound bitmap sample sizes.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.opengl.GLES10;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Spinner;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

// dimensions are in pixels, not dp
public class ViewUtils {
    /**
     * Holds the last nonzero texture size; 0 means not yet known, so the queries run again on
     * later calls.
     */
    private static int cachedMaxTextureSize;

    /**
     * Hides the soft keyboard for the activity's content window; a null anywhere on the way is
     * logged instead of crashing the caller.
     */
    public static void hideKeyboard(Activity act)
    {
        try {
            View v = act.findViewById(android.R.id.content);
            InputMethodManager imm = (InputMethodManager)act.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (NullPointerException ex) {
            Logger.logTraceException("Failed to close keyboard", ex);
        }
    }

    public static int dpToPx(Context context, float dipValue) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int pixels = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, displayMetrics);
        return pixels;
    }

    public static void fitDialogToContent(Dialog dialog, View content) {
        // fit to content size
        content = content.getRootView();
        // Unspecified specs let the root view report its natural width with no parent limit; that
        // width is then applied to the dialog window, while the height wraps content.
        int measureSpecWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int measureSpecHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        content.measure(measureSpecWidth, measureSpecHeight);
        int width = content.getMeasuredWidth();
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static int dimenToPx(Context context, int id) {
        return (int)context.getResources().getDimension(id);
    }

    public static int getMaxTextureSize() {
        if (cachedMaxTextureSize != 0) {
            return cachedMaxTextureSize;
        }
        cachedMaxTextureSize = queryMaxTextureSizeGl10();
        if (cachedMaxTextureSize != 0) {
            return cachedMaxTextureSize;
        }
        cachedMaxTextureSize = queryMaxTextureSizeEgl();
        if (cachedMaxTextureSize != 0) {
            return cachedMaxTextureSize;
        }
        // The 2048 fallback is not cached, so a later call repeats both queries.
        Logger.logWarning("Could not get maxTextureSize with any method. Using default");
        return 2048;
    }

    public static int queryMaxTextureSizeGl10() {
        // get using opengl 1
        int[] maxTextureSize = new int[1];
        // A result of 0 is treated as failure, and getMaxTextureSize then falls back to the EGL
        // query.
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        int max = maxTextureSize[0];
        if (max == 0) {
            Logger.logWarning("getMaxTextureSize1: Could not get OpenGL max size");
        } else {
            Logger.logTrace("getMaxTextureSize1: OpenGL max size: " + max);
        }
        return max;
    }

    public static int queryMaxTextureSizeEgl() {
        // get using the largest pbuffer width of all EGL configs
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int[] version = new int[2];
        egl.eglInitialize(display, version);

        int[] totalConfigurations = new int[1];
        // The first call, with a null array, only counts the configs; the second fills an array of
        // that size, and the loop keeps the largest EGL_MAX_PBUFFER_WIDTH before the display is
        // terminated.
        egl.eglGetConfigs(display, null, 0, totalConfigurations);

        EGLConfig[] configurationsList = new EGLConfig[totalConfigurations[0]];
        egl.eglGetConfigs(display, configurationsList, totalConfigurations[0], totalConfigurations);

        int[] textureSize = new int[1];
        int max = 0;

        for (int i = 0; i < totalConfigurations[0]; i++) {
            egl.eglGetConfigAttrib(display, configurationsList[i],
                    EGL10.EGL_MAX_PBUFFER_WIDTH, textureSize);
            if (max < textureSize[0]) {
                max = textureSize[0];
            }
        }
        egl.eglTerminate(display);
        Logger.logTrace("getMaxTextureSize2: OpenGL max size: " + max);
        return max;
    }

    public static int getXOffsetInRoot(View view) {
        return getXOffsetTo(view, view.getRootView());
    }

    /**
     * Adds each view's left edge while walking up the parent chain until the direct parent is
     * parent. A view at left 10 inside a group at left 20, whose own parent is parent, gives 30.
     * parent must be an ancestor of view.
     */
    public static int getXOffsetTo(View view, View parent) {
        if (view.getParent() == parent) {
            return view.getLeft();
        }
        View superParent = (View) view.getParent();
        return view.getLeft() + getXOffsetTo(superParent, parent);
    }

    public static int getYOffsetInRoot(View view) {
        return getYOffsetTo(view, view.getRootView());
    }

    /**
     * Same walk as getXOffsetTo, summing top edges.
     */
    public static int getYOffsetTo(View view, View parent) {
        if (view.getParent() == parent) {
            return view.getTop();
        }
        View superParent = (View) view.getParent();
        return view.getTop() + getYOffsetTo(superParent, parent);
    }

    public static int getScreenOrientation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Compares the default display's width and height: equal gives ORIENTATION_SQUARE,
        // narrower gives portrait, and wider gives landscape.
        return display.getWidth() == display.getHeight() ? Configuration.ORIENTATION_SQUARE : display.getWidth() < display.getHeight() ? Configuration
                .ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getDisplayRotation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        return display.getRotation();
    }

    @SuppressWarnings("deprecation")
    public static boolean isViewLaidOut(View view) {
        final boolean isLaidOut;
        // Before KitKat there is no isLaidOut, so a view counts as laid out when its position or
        // size is nonzero; a laid-out view at 0,0 with zero size reads as not laid out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            isLaidOut = view.isLaidOut();
        } else {
            float x = view.getX();
            float y = view.getY();
            isLaidOut = x != 0 || y != 0 || view.getWidth() != 0 || view.getHeight() != 0;
        }
        return isLaidOut;
    }

    public static void showSoftInput(Dialog dialog) {
        InputMethodManager imm = (InputMethodManager) dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the current keyboard state, so calling this while the keyboard is
        // already shown may hide it.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * A null index selects position 0; otherwise the spinner's adapter must be a
     * StableIdListAdapter, which maps the id to its position.
     */
    public static void setSpinnerSelection(Spinner spinner, Integer index) {
        int selection;
        if (index == null) {
            selection = 0;
        } else {
            selection = ((StableIdListAdapter) spinner.getAdapter()).getPositionForBoxedId(index);
        }
        spinner.setSelection(selection);
    }

}
