/*
 * Builds a dimmed, full-size overlay above parent for tutorial hints. Each showLabelPointingTo
 * call inflates a label and places it at a fraction of parent's size. When a target view is given,
 * it also adds a LineView from the label's border to the target's border, along the line joining
 * their centers. Labels and lines pile up in the overlay; show and hide only attach or detach it,
 * guarded by the visible flag, and a tap on the overlay hides it.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.geometry.LineSegment;
import app.math.LineIntersectionKt;
import app.res.LayoutRes;
import app.util.CrashReporter;
import app.util.Logger;
import app.util.ViewUtils;
import overlay.LineView;

import org.opencv.core.Point;

public class TutorialOverlay {
    private Context context;
    private ViewGroup parent;
    private RelativeLayout overlay;
    private LayoutInflater inflater;
    private boolean visible;
    private int linePaint = 5;

    public TutorialOverlay(Context context, ViewGroup parent) {
        visible = false;
        this.context = context;
        this.parent = parent;
        inflater = LayoutInflater.from(context);

        overlay = new RelativeLayout(context);
        overlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Alpha 140 out of 255 darkens what lies behind the overlay while leaving it visible.
        overlay.setBackgroundColor(Color.argb(140, 0, 0, 0));
        // The click listener also makes the overlay clickable, so taps are consumed here instead
        // of reaching the views underneath.
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    /**
     * Places the label the same way, but without a connecting line.
     */
    public void showLabel(float relX, float relY, String message) {
        showLabelPointingTo(relX, relY, message, null);
    }

    /**
     * absX and absY are fractions of parent's size. Values of zero or more place the label's
     * top-left corner; negative values count from the far edge and align the label's right or
     * bottom edge there. For example, with parent width 1000, absX -0.1 and a label 200 wide, x =
     * 1000*0.9 - 200 = 700, so the right edge sits at 900.
     */
    public void showLabelPointingTo(float absX , float absY, String message, View pointed) {
        TextView title = (TextView) inflater.inflate(LayoutRes.tutorial_label, parent,false);
        title.setText(message);
        // measure(0, 0) uses UNSPECIFIED specs to get the label's natural size before layout. The
        // placement and rectangle math below rely on the measured width and height.
        title.measure(0, 0);

        // parent.getWidth() is 0 until parent has been laid out, which would put the label at the
        // origin or at minus its own size.
        if (absX >= 0.0f) {
            title.setX((float) parent.getWidth() * absX);
        } else {
            title.setX((float) parent.getWidth() * (absX + 1.0f)  - title.getMeasuredWidth());
        }

        if (absY >= 0.0f) {
            title.setY((float) parent.getHeight() * absY);
        } else {
            title.setY((float) parent.getHeight() * (absY + 1.0f) - title.getMeasuredHeight());
        }

        if(pointed != null){
            // The target's corners and center come from its offset in the root view, while the
            // label's come from the x and y just set.
            int absPointedX = ViewUtils.getXOffsetInRoot(pointed);
            int absPointedY = ViewUtils.getYOffsetInRoot(pointed);
            Point labelCenter = new Point(title.getX() +(title.getMeasuredWidth() * 0.5f), title.getY() + (title.getMeasuredHeight() * 0.5f));
            Point pointedPoint = new Point(absPointedX + pointed.getWidth() * 0.5f , absPointedY + pointed.getHeight() * 0.5f);
            LineSegment centerLine = new LineSegment(labelCenter, pointedPoint);
            
            // Fall back to the centers when no intersection is found
            Point labelEdge = labelCenter;
            Point pointedEdge = pointedPoint;
            
            //Pick title rect
            Point labelTopLeft = new Point(title.getX(), title.getY());
            Point labelTopRight = new Point(title.getX() + title.getMeasuredWidth(), title.getY());
            Point labelBottomRight = new Point(title.getX() + title.getMeasuredWidth(), title.getY() + title.getMeasuredHeight());
            Point labelBottomLeft = new Point(title.getX() , title.getY() + title.getMeasuredHeight());

            Point pointedTopLeft = new Point(absPointedX , absPointedY);
            Point pointedTopRight = new Point(absPointedX + pointed.getWidth() , absPointedY);
            Point pointedBottomRight = new Point(absPointedX + pointed.getWidth() , absPointedY + pointed.getHeight());
            Point pointedBottomLeft = new Point(absPointedX , absPointedY + pointed.getHeight());

            // Sides are listed clockwise from the top, and the first side the center line crosses
            // is taken. A line through a corner therefore uses whichever of the two sides comes
            // first in this order.
            LineSegment[] labelSides = {
                    new LineSegment(labelTopLeft, labelTopRight),
                    new LineSegment(labelTopRight, labelBottomRight),
                    new LineSegment(labelBottomRight, labelBottomLeft),
                    new LineSegment(labelBottomLeft, labelTopLeft)
            };

            LineSegment[] pointedSides = new LineSegment[] {
                    new LineSegment(pointedTopLeft, pointedTopRight),
                    new LineSegment(pointedTopRight, pointedBottomRight),
                    new LineSegment(pointedBottomRight, pointedBottomLeft),
                    new LineSegment(pointedBottomLeft, pointedTopLeft)
            };

            // Stays null when the target's center lies inside the label rectangle, because the
            // segment then never crosses the label's border.
            LineSegment labelSide = null;
            for(LineSegment side : labelSides){
                if(LineIntersectionKt.segmentsIntersect(side, centerLine)){
                    labelSide = side;
                    break;
                }
            }

            // A NullPointerException here is reported and logged, and labelEdge then keeps its
            // label-center fallback.
            try {
                labelEdge = LineIntersectionKt.intersectionPoint(centerLine, labelSide);
            }catch (NullPointerException e){
                CrashReporter.reportThrowable(e);
                Logger.logWarningWithException("No intersection", e);
            }

            // Same search on the target's rectangle, finding the point where the line meets the
            // target's border.
            LineSegment pointedSide = null;
            for(LineSegment side : pointedSides){
                if(LineIntersectionKt.segmentsIntersect(side, centerLine)){
                    pointedSide = side;
                    break;
                }
            }

            try {
                pointedEdge = LineIntersectionKt.intersectionPoint(centerLine, pointedSide);
            }catch (NullPointerException e){
                CrashReporter.reportThrowable(e);
                Logger.logWarningWithException("No intersection", e);
            }

            // Endpoints are cut to whole pixels for LineView. The line is added before the label,
            // so the label draws on top of it.
            LineView line = new LineView(context, (int) labelEdge.x, (int) labelEdge.y, (int) pointedEdge.x, (int) pointedEdge.y);
            line.setPaint(linePaint);
            overlay.addView(line);
        }
        // The label is added even while the overlay is detached, so it appears once show runs.
        overlay.addView(title);
    }

    /**
     * The visible flag makes repeated hide and show calls harmless; adding the overlay a second
     * time while it is attached would make addView throw.
     */
    public void hide() {
        if(visible) parent.removeView(overlay);
        visible = false;
    }

    public boolean isShowing() { return visible; }

    public void show() {
        if(!visible) parent.addView(overlay);
        visible = true;
    }
}
