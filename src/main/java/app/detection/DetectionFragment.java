/*
 * Draws a list of Marker detections as circles over the image map hosted by the fragment's
 * activity, which attachActivity casts to ImageViewHost and subscribes to for viewport changes.
 * onCreateView builds a DetectionLayer holding two stacked views: one paints every unselected
 * detection that falls in the visible rect, and the other paints the selected detection with a
 * dashed ring on top. Mode, color mode, diameter handling and cull flags live in fields that are
 * read during onDraw, so each setter stores its value and then invalidates the overlay if it
 * exists. Mode, handling and the cull flag go into the saved Bundle, while the detection list is
 * written to ListStore and reloaded by restoreState.
 */
package app.detection;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import painter.AssortmentPainter;
import painter.ProfilePainter;

import overlay.ImageViewHost;

import app.math.Viewport;

import app.timber.Rounding;

import app.geometry.Marker;
import app.geometry.Summary;

import app.res.DimenRes;

import app.util.DetectionMapper;
import app.util.ListStore;

import app.content.BaseComponentHolder;

import app.units.Dimension;
import app.units.UnitFormatter;

/**
 * Base fragment handling the detection layer that is common to edit and view mode. Use this class directly for view
 * mode.
 *
 */
public class DetectionFragment extends Fragment implements ImageViewHost.ConverterChangeListener {

  /**
   * Possible modes for this fragment
   *
   */
  public enum Mode {
    /**
     * setMode sets detectionsVisible to false only for HIDDEN; each of the other three modes makes
     * both layers draw.
     */
    HIDDEN, EDIT_LOGS, EDIT_QRS, VIEW
  }


  /**
   * Color modes.
   *
   */
  public enum ColorMode {
    DEFAULT, LOADING_ALGORITHM, ASSORTMENTS, PROFILE
  }


  /**
   * How the real diameter shall be handled for the detection layer
   *
   */
  public enum RealDiameterHandling {
    /**
     * createRealDiameterDisplay maps these four values onto the three RealDiameterDisplay values,
     * with DO_NOT_CALC and CALC_DO_NOT_SHOW both becoming NEVER.
     */
    DO_NOT_CALC, CALC_DO_NOT_SHOW, CALC_SHOW_WHEN_SELECTED, CALC_ALWAYS_SHOW
  }


  /**
   * Derived from RealDiameterHandling by createRealDiameterDisplay whenever the handling is set;
   * the drawing views read only this value.
   */
  public enum RealDiameterDisplay {
    NEVER, WHEN_SELECTED, ALWAYS
  }


  /**
   * Holds the two drawing views and the paints they share; both views read the fragment's fields
   * directly, so nothing is passed to them and a redraw needs only invalidate.
   */
  protected class DetectionLayer extends FrameLayout {

    /**
     * One shared Paint whose color getDetectionPaint overwrites for each detection, so the
     * returned color is valid only until the next call.
     */
    private Paint circlePaint;
    private Paint textPaint;
    private Paint dashPaint;
    private Paint outlinePaint;
    /**
     * Offset added to a circle's center y to place the text baseline; computed once in initPaints.
     */
    private float textOffset;
    private DetectionView circleLayer;
    private SelectedDetectionView selectedLayer;
    /**
     * Keyed by ARGB color; every entry is drawn with the same stroke width, which is fixed once
     * initPaints has run.
     */
    private SparseArray<Bitmap> bitmapCache = new SparseArray<>();


    public DetectionLayer(Context context) {
      super (context);
      setupViews(context);
      initPaints();
    }


    /**
     * Draws an X from corner to corner of the circle's bounding square; for center (100,100) and r
     * 10 the lines run (90,90)-(110,110) and (90,110)-(110,90).
     */
    private void drawCross(Canvas canvas, float cx, float cy, float r, Paint paint) {
      float top = cy - r;
      float bottom = cy + r;
      float left = cx - r;
      float right = cx + r;
      canvas.drawLine(left, top, right, bottom, paint);
      canvas.drawLine(left, bottom, right, top, paint);
    }


    // Small detections are drawn as a cached dot bitmap per color
    private Bitmap getDotBitmap(Integer color) {
      float w = circlePaint.getStrokeWidth();
      Bitmap result = bitmapCache.get(color);
      if (result == null) {
        // The requested color is set on the shared paint so the cached bitmap is drawn in it.
        circlePaint.setColor(color);
        // Worked example: with stroke width 2, r is 4.5 and size is (int)(3.5 * 2 + 1) = 8, so the
        // stroke's outer edge at 3.5 from the center 4 stays inside the 8 px bitmap.
        float r = 2.5f + w;
        int size = (int)((r - 1f) * 2f + 1f);
        result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // The dot is drawn with a fixed 2.5 radius at the bitmap's center, so the circle and its
        // stroke fit inside the bitmap computed above.
        float cx = size / 2f;
        canvas.drawCircle(cx, cx, 2.5f, circlePaint);
        bitmapCache.put(color, result);
      }
      return result;
    }


    private Paint getDetectionPaint(Marker detection) {
      // Branch order decides the color: VIEW with DEFAULT is checked first, ASSORTMENTS and
      // PROFILE apply in any mode, and EDIT_QRS takes any remaining color mode. Combinations
      // matching none, such as EDIT_LOGS with LOADING_ALGORITHM, throw.
      if (mode == Mode.VIEW && colorMode == ColorMode.DEFAULT) {
        circlePaint.setColor(detection.getQrCode() == null ? Color.GREEN : Color.BLUE);
      } else if (colorMode == ColorMode.ASSORTMENTS) {
        circlePaint.setColor(assortmentPainter.getColor(detection.getAssortmentId()));
      } else if (colorMode == ColorMode.PROFILE) {
        circlePaint.setColor(profilePainter.getColor(detection.getAssortmentId()));
      } else if (mode == Mode.VIEW && colorMode == ColorMode.LOADING_ALGORITHM) {
        circlePaint.setColor(detection.isLocked() ? Color.RED : Color.GREEN);
      } else if (mode == Mode.EDIT_LOGS && colorMode == ColorMode.DEFAULT) {
        circlePaint.setColor(detection.isVisited() ? Color.RED : Color.GREEN);
      } else if (mode == Mode.EDIT_QRS) {
        circlePaint.setColor(detection.getQrCode() == null ? Color.RED : Color.BLUE);
      } else {
        throw new IllegalStateException("Illegal state for getting detection paint: mode: " + mode +
            ";  colorMode: " + DetectionFragment.this.colorMode);
      }
      return circlePaint;
    }


    private void initPaints() {
      circlePaint = new Paint();
      circlePaint.setStyle(Paint.Style.STROKE);
      circlePaint.setStrokeWidth(getResources().getDimensionPixelSize(DimenRes.detectionStrokeWidth));
      circlePaint.setAntiAlias(true);

      textPaint = new Paint();
      textPaint.setColor(Color.RED);
      textPaint.setTextAlign(Paint.Align.CENTER);
      textPaint.setTextSize(getResources().getDimensionPixelSize(DimenRes.detectionTextSize));
      textPaint.setAntiAlias(true);
      // ascent is negative, so the sum is smaller than the text size; for example size 30, ascent
      // -28 and descent 7 give 9, putting the baseline 9 px below the circle center.
      textOffset = (int)(textPaint.getTextSize() + textPaint.descent() + textPaint.ascent());

      dashPaint = new Paint();
      dashPaint.setColor(Color.WHITE);
      dashPaint.setAntiAlias(true);
      dashPaint.setStyle(Paint.Style.STROKE);
      dashPaint.setStrokeWidth(getResources().getDimensionPixelSize(DimenRes.detectionStrokeWidth));
      // White dashes of 20 px with 20 px gaps.
      dashPaint.setPathEffect(new DashPathEffect(new float[] { 20, 20 }, 0));

      outlinePaint = new Paint();
      outlinePaint.setColor(Color.BLACK);
      outlinePaint.setAntiAlias(true);
      outlinePaint.setStyle(Paint.Style.STROKE);
      // The outline is wider than the dash stroke by selectionOutlineWidth and uses 21/19 dashes
      // with the same 40 px period, so each black dash starts with a white one and runs 1 px past
      // it, giving the white dashes a dark border.
      outlinePaint.setStrokeWidth(dashPaint.getStrokeWidth() + getResources().getDimensionPixelSize(DimenRes.selectionOutlineWidth));
      outlinePaint.setPathEffect(new DashPathEffect(new float[]{ 21, 19 }, 0));
    }


    private void setupViews(Context context) {
      FrameLayout.LayoutParams layoutParams=
          new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      circleLayer = new DetectionView(context);
      circleLayer.setLayoutParams(layoutParams);
      addView(circleLayer);

      // Added after circleLayer, so the selected detection is drawn above all others.
      selectedLayer = new SelectedDetectionView(context);
      selectedLayer.setLayoutParams(layoutParams);
      addView(selectedLayer);
    }


    public void invalidateViews() {
      circleLayer.invalidate();
      selectedLayer.invalidate();
    }


    /**
     * Identity comparison: only the selected marker can be redrawn by invalidating the selected
     * layer alone; any other marker is painted by circleLayer, so both views are invalidated.
     */
    public void invalidateDetection(Marker detection) {
      if (detection == selectedDetection) {
        selectedLayer.invalidate();
      } else {
        invalidateViews();
      }
    }


    /**
     * Draws only selectedDetection; DetectionView skips that marker so it is never painted twice.
     */
    private class SelectedDetectionView extends View {

      public SelectedDetectionView(Context context) {
        super(context);
      }


      @Override
      protected void onDraw(Canvas canvas) {
        if (detectionsVisible && map.isReady() && selectedDetection != null) {
          Viewport viewport = map.getConverter();
          float cx = viewport.toScreenX(selectedDetection.getX());
          float cy = viewport.toScreenY(selectedDetection.getY());
          float cr = (float)viewport.toScreenDistance(selectedDetection.getSize());
          // The ring lies outside the circle; for example a 10 px circle gets an 18 px ring.
          float r2 = cr * 1.4f + 4;
          Paint paint = getDetectionPaint(selectedDetection);
          // outlinePaint is drawn before dashPaint so the white dashes lie on top of the black
          // ones.
          canvas.drawCircle(cx, cy, cr, paint);
          canvas.drawCircle(cx, cy, r2, outlinePaint);
          canvas.drawCircle(cx, cy, r2, dashPaint);
          if ((selectedDetection.getClassId() != null) && getFragment().showCulls) {
            drawCross(canvas, cx, cy, cr, paint);
          }
          // Unlike DetectionView, this view draws the label without a width check, for both ALWAYS
          // and WHEN_SELECTED.
          if ((realDiameterDisplay == RealDiameterDisplay.ALWAYS) ||
              (realDiameterDisplay == RealDiameterDisplay.WHEN_SELECTED)) {
            canvas.drawText(formatDiameter(selectedDetection), cx, cy + textOffset, textPaint);
          }
        }
      }

    }


    private class DetectionView extends View {

      public DetectionView(Context context) {
        super(context);
      }


      @Override
      protected void onDraw(Canvas canvas) {
        if (detectionsVisible && map.isReady()) {
          Viewport viewport = map.getConverter();
          Rect mapRect = map.getVisibleRect();
          float minZoom = map.getMinZoom();
          // Within 0.1 of the minimum zoom, labels are drawn even when they do not fit inside
          // their circle.
          boolean atMinZoom = (viewport.getScale() <= minZoom + 0.1);
          for (Marker detection : detections) {
            if (detection != selectedDetection) {
              float cx = viewport.toScreenX(detection.getX());
              float cy = viewport.toScreenY(detection.getY());
              float d = (float)viewport.toScreenDistance(detection.getSize());
              // Skips circles whose bounding box, padded by 3 px, misses the visible rect; with
              // left 0 and d 8, a center at x -10 gives 1 and is drawn, while one at -12 gives -1
              // and is skipped.
              if ((cx + d + 3 >= mapRect.left) && (cx - d - 3 <= mapRect.right) &&
                  (cy + d + 3 >= mapRect.top) && (cy - d - 3 <= mapRect.bottom)) {
                Paint paint = getDetectionPaint(detection);
                // Below a 3 px radius a cached dot bitmap is drawn instead, centered by
                // subtracting half its integer width and height.
                if (d >= 3) {
                  canvas.drawCircle(cx, cy, d, paint);
                } else {
                  Bitmap bitmap = getDotBitmap(paint.getColor());
                  canvas.drawBitmap(bitmap, cx - bitmap.getWidth() / 2, cy - bitmap.getHeight() / 2, paint);
                }
                if ((detection.getClassId() != null) && getFragment().showCulls) {
                  drawCross(canvas, cx, cy, d, paint);
                }
                // For example d 20 gives 38 px; with text size 30 the label is measured and drawn
                // only if it is narrower than 38 px, unless the map is at minimum zoom.
                float maxTextWidth = d * 2 - 2;
                boolean showDiameter = (getFragment().realDiameterDisplay == RealDiameterDisplay.ALWAYS) &&
                    ((textPaint.getTextSize() < maxTextWidth) || atMinZoom);
                if (showDiameter) {
                  String diameter = formatDiameter(detection);
                  if (atMinZoom || (textPaint.measureText(diameter) < maxTextWidth)) {
                    canvas.drawText(diameter, cx, cy + textOffset, textPaint);
                  }
                }
              }
            }
          }
        }
      }

    }


    /**
     * Gives the nested views a named way to reach the outer fragment's fields.
     */
    final DetectionFragment getFragment() {
      return DetectionFragment.this;
    }

  }

  /**
   * Set by attachActivity to the attached activity, and null after detach.
   */
  protected Context context;
  protected AssortmentPainter assortmentPainter;
  protected ProfilePainter profilePainter;
  protected Integer profileId;
  /**
   * Compared by identity in both views and in invalidateDetection.
   */
  protected Marker selectedDetection;
  /**
   * The fragment's own list; setters and getDetections pass new Marker objects in and out rather
   * than the caller's.
   */
  protected ArrayList<Marker> detections = new ArrayList<>();
  protected UnitFormatter unitFormatter;
  protected RelativeLayout rootLayout;
  protected RelativeLayout detectionLayout;
  protected DetectionLayer overlay;
  protected Mode mode = Mode.VIEW;
  protected ColorMode colorMode = ColorMode.DEFAULT;
  protected RealDiameterHandling realDiameterHandling;
  /**
   * Null until setRealDiameterHandling runs; only ALWAYS and WHEN_SELECTED make the views draw
   * labels.
   */
  protected RealDiameterDisplay realDiameterDisplay;
  protected boolean detectionsVisible = true;
  protected boolean showCulls = true;
  protected boolean usePrecision = false;
  /**
   * The attached activity cast to ImageViewHost; supplies the viewport, visible rect and minimum
   * zoom to onDraw.
   */
  protected ImageViewHost map;


  /**
   * Also true for a null handling, since only DO_NOT_CALC returns false.
   */
  protected boolean hasRealDiameter() {
    return realDiameterHandling != RealDiameterHandling.DO_NOT_CALC;
  }


  private void addDetection(Marker detection) {
    detections.add(detection);
    // Registers the marker's assortment with the assortment painter, when one exists, so that a
    // color is available for it.
    notifyDetectionAdded(detection, detection.getAssortmentId(), detection.getClassId());
  }


  private void resetDetections() {
    // Removes any list stored under "detections" for this fragment class.
    ListStore.deleteList(context, getClass(), "detections");
  }


  public int getDetectionCount() {
    // Counts through getDetections, which builds a new list of new Marker objects.
    return getDetections().size();
  }


  private String formatDiameter(Marker detection) {
    // With usePrecision the label shows the volume to two decimals; otherwise it shows the
    // diameter as twice the rounded cm radius, to one decimal.
    if (usePrecision) {
      return unitFormatter.formatValue(detection.getVolume(), Dimension.Capacity.INSTANCE, "0.00");
    } else {
      return unitFormatter.formatValue(
          Rounding.roundTwoPlaces(detection.getCmRadius()) * 2, Dimension.Distance.INSTANCE, "0.0");
    }
  }


  private void restoreState(Bundle savedInstanceState) {
    setMode((Mode)savedInstanceState.getSerializable("mode"));
    // Handling is restored only when it was saved, because createRealDiameterDisplay throws for
    // null.
    if (savedInstanceState.containsKey("real_handling")) {
      setRealDiameterHandling((RealDiameterHandling)savedInstanceState.getSerializable("real_handling"));
    }
    setShowCulls(savedInstanceState.getBoolean("show_culls"));
    // Detections come from ListStore, not from the Bundle, and are loaded only when a list was
    // stored.
    if (ListStore.hasList(context, getClass(), "detections")) {
      setDetections(ListStore.loadList(context, getClass(), "detections"));
    }
  }


  /**
   * Sets the mode. Throws an IllegalArgumentException when the mode is not allowed, for available modes see
   * {@link Mode}
   *
   * @param mode  new mode
   */
  public void setMode(Mode mode) {
    if (isModeAllowed(mode)) {
      this.mode = mode;
      detectionsVisible = (mode == Mode.VIEW) || (mode == Mode.EDIT_LOGS) || (mode == Mode.EDIT_QRS);
      if (overlay != null) {
        overlay.invalidateViews();
      }
    } else {
      throw new IllegalArgumentException("Illegal mode: " + mode);
    }
  }


  /**
   * Sets the real diameter handling
   *
   * @param realDiameterHandling  new real diameter handling
   */
  public void setRealDiameterHandling(RealDiameterHandling realDiameterHandling) {
    this.realDiameterHandling = realDiameterHandling;
    // The display is recomputed from the new handling; a null handling makes
    // createRealDiameterDisplay throw before the overlay is invalidated.
    realDiameterDisplay = createRealDiameterDisplay();
    if (overlay != null) {
      overlay.invalidateViews();
    }
  }


  /**
   * Sets whether cull detections shall be marked with a cross. Default is true.
   *
   * @param showCulls    whether to show or not show culls
   */
  public void setShowCulls(boolean showCulls) {
    this.showCulls = showCulls;
    if (overlay != null) {
      overlay.invalidateViews();
    }
  }


  /**
   * Returns a new list of new Marker objects built from the stored ones.
   */
  public List<Marker> getDetections() {
    List<Marker> result = new ArrayList<>();
    for (Marker entry : detections) {
      result.add(new Marker(entry));
    }
    return result;
  }


  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Runs restoreState with the same Bundle that onCreate already received.
    if (savedInstanceState != null) restoreState(savedInstanceState);
  }


  @Override
  @SuppressWarnings("deprecation")
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Sets context and map before onCreate, which needs them for ListStore in resetDetections and
    // restoreState.
    attachActivity(activity);
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState == null) {
      // A fresh start deletes any list left in ListStore so that earlier detections do not
      // reappear.
      resetDetections();
    } else {
      restoreState(savedInstanceState);
    }
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    RelativeLayout.LayoutParams layoutParams =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    RelativeLayout.LayoutParams detectionLayoutParams =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

    rootLayout = new RelativeLayout(context);
    rootLayout.setLayoutParams(layoutParams);

    detectionLayout = new RelativeLayout(context);
    detectionLayout.setLayoutParams(detectionLayoutParams);
    rootLayout.addView(detectionLayout);

    // Added after detectionLayout, so the overlay draws above it.
    overlay = new DetectionLayer(context);
    rootLayout.addView(overlay);

    return rootLayout;
  }


  @Override
  public void onDetach() {
    // Passing null removes the converter listener and clears context and map.
    attachActivity(null);
    super.onDetach();
  }


  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putSerializable("mode", mode);
    if (realDiameterHandling != null) {
      outState.putSerializable("real_handling", realDiameterHandling);
    }
    outState.putBoolean("show_culls", showCulls);
    // An empty list is not saved; a list stored earlier is deleted, so it is not restored.
    if (!detections.isEmpty()) {
      ListStore.saveList(context, getClass(), "detections", detections);
    } else {
      ListStore.deleteList(context, getClass(), "detections");
    }
    super.onSaveInstanceState(outState);
  }


  @Override
  public void onConverterChanged(Viewport oldViewport, Viewport newViewport) {
    // Any viewport change moves every circle on screen, so both layers are redrawn.
    if (overlay != null) {
      overlay.invalidateViews();
    }
  }


  protected RealDiameterDisplay createRealDiameterDisplay() {
    if (realDiameterHandling == null) {
      throw new IllegalStateException("Real diameter handling not set");
    }
    switch (realDiameterHandling) {
      case DO_NOT_CALC:
      case CALC_DO_NOT_SHOW: return RealDiameterDisplay.NEVER;
      case CALC_SHOW_WHEN_SELECTED: return RealDiameterDisplay.WHEN_SELECTED;
      case CALC_ALWAYS_SHOW: return RealDiameterDisplay.ALWAYS;
      default: throw new IllegalStateException("Invalid RealDiameterHandling: " + realDiameterHandling);
    }
  }


  protected boolean isModeAllowed(Mode mode) {
    // As written here only HIDDEN and VIEW pass, so setMode rejects both edit modes.
    return (mode != Mode.EDIT_LOGS) && (mode != Mode.EDIT_QRS);
  }


  protected void notifyDetectionAdded(Marker aDetection, Integer assortmentId, Integer classId) {
    // The assortment painter exists only in ASSORTMENTS color mode, so in other modes additions
    // are not registered.
    if (assortmentPainter != null) {
      assortmentPainter.addAssortment(assortmentId);
    }
  }


  public void clearDetections() {
    detections.clear();
    if (overlay != null) {
      overlay.invalidateViews();
    }
  }


  protected void removeDetection(Marker aDetection) {
    // Removal uses the list's equality check, while invalidateDetection compares identity with the
    // selected marker.
    detections.remove(aDetection);
    if (overlay != null) {
      overlay.invalidateDetection(aDetection);
    }
  }


  public void attachActivity(Activity activityToAttach) {
    // Attaching the same activity again does nothing, so the listener is not added twice.
    if (context == activityToAttach) {
      return;
    }

    if (map != null) {
      map.removeConverterListener(this);
    }
    context = activityToAttach;
    // The activity must implement ImageViewHost or this cast throws ClassCastException; a null
    // activity casts to null.
    map = (ImageViewHost)activityToAttach;
    // Fetched on every change, including detach.
    unitFormatter = BaseComponentHolder.getComponent().getUnitFormatter();
    if (activityToAttach != null) {
      map.addConverterListener(this);
    }
  }


  public void setColorMode(ColorMode colorMode) {
    this.colorMode = colorMode;

    // A new painter is built from the current detections each time ASSORTMENTS is chosen, and it
    // is dropped for every other color mode.
    if (colorMode == ColorMode.ASSORTMENTS) {
      assortmentPainter = new AssortmentPainter();
      if (detections != null) {
        assortmentPainter.addDetections(detections);
      }
    } else {
      assortmentPainter = null;
    }

    // The profile painter is built only when profileId is already set.
    if (colorMode == ColorMode.PROFILE && profileId != null) {
      profilePainter = new ProfilePainter(profileId);
    } else {
      profilePainter = null;
    }

    if (overlay != null) {
      overlay.invalidateViews();
    }
  }


  public void setDetections(List<Marker> detections) {
    // The earlier markers are cleared first, so this call replaces the list rather than appending
    // to it.
    clearDetections();
    for (Marker entry : detections) {
      // Each entry is wrapped in a new Marker, so the stored list holds its own objects rather
      // than the caller's.
      addDetection(new Marker(entry));
    }
    if (overlay != null) {
      overlay.invalidateViews();
    }
  }


  public void setDetectionsFromLogs(List<Summary> logs) {
    clearDetections();
    for (Summary entry : logs) {
      // Each Summary is turned into a Marker by DetectionMapper and added through addDetection,
      // which also feeds the assortment painter.
      addDetection(DetectionMapper.fromDetectionResult(entry));
    }
    if (overlay != null) {
      overlay.invalidateViews();
    }
  }

}
