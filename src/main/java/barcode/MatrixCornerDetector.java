/*
 * Finds the four corners of a dark region in a BitMatrix in two stages. First it grows a rectangle
 * outward from a small starting box until a whole pass leaves every border row and column free of
 * black pixels. Then it walks short diagonal lines inward from each rectangle corner to the first
 * black pixel. The constructor only fixes and bounds-checks the starting box; detect works on
 * local copies of it, so repeated calls start from the same box. hasBlackLine drives the growth,
 * findBlackPoint drives the corner search, and expandCorners shifts each found corner by one
 * pixel; a side reaching the image edge or a corner search finding nothing ends in
 * NotFoundException.
 */
package barcode;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

/**
 * Corner detector that works with matrix barcodes.
 * Grows a box from the starting region until all of its borders are white.
 */
public final class MatrixCornerDetector {

    private final BitMatrix image;
    private final int height;
    private final int width;

    /**
     * Edges of the starting box; detect copies them into locals and never changes these.
     */
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    /**
     * Starts from a 10-pixel box centred on the image; for example, a 100x80 image gives left 45,
     * right 55, top 35 and bottom 45.
     */
    public MatrixCornerDetector(BitMatrix image) throws NotFoundException {
        this(image, 10, image.getWidth() / 2, image.getHeight() / 2);
    }

    public MatrixCornerDetector(BitMatrix image, int initSize, int x, int y) throws NotFoundException {
        this.image = image;
        this.height = image.getHeight();
        this.width = image.getWidth();
        // Integer division, so an odd initSize loses a pixel: initSize 7 gives halfsize 3 and a
        // box 6 wide.
        int halfsize = initSize / 2;
        this.left = x - halfsize;
        this.right = x + halfsize;
        this.top = y - halfsize;
        this.bottom = y + halfsize;

        // Rejecting a box that leaves the image keeps the first image.get calls in detect inside
        // its bounds.
        if (top < 0 || left < 0 || bottom >= height || right >= width) {
            throw NotFoundException.getNotFoundInstance();
        }
    }

    public ResultPoint[] detect() throws NotFoundException {
        // Set when a side reaches the image edge, which makes detect give up with
        // NotFoundException.
        boolean sizeExceeded = false;
        // set once a pass has found a black point on any border
        boolean checkedCorners = false;

        int left = this.left;
        int right = this.right;
        int top = this.top;
        int bottom = this.bottom;

        boolean right_cont;
        boolean bottom_cont = false;
        // Each of these flags records that its side has met black at least once; until then that
        // side keeps stepping outward over white lines, and afterwards it stops at the first
        // all-white line.
        boolean rightA = false;
        boolean cont = true;
        boolean bottomA = false;
        boolean leftA = false;
        boolean topA = false;
        // Each pass pushes right, bottom, left, then top; cont records whether any side grew over
        // a black line, and the loop ends after a pass in which none did, so all four borders are
        // white.
        while (cont) {
            cont = false;
            right_cont = true;
            //search right
            while ((right_cont || !rightA) && right < width) {
                //Check right side column for black pixel
                right_cont = this.hasBlackLine(top, bottom, right, false);
                // Example with rightA false: if three columns are white and the fourth is black,
                // right steps over the three white ones, sets rightA on the black one, and keeps
                // going until the next all-white column, where it stops.
                if (right_cont) {
                    right++;
                    rightA = true;
                    cont = true;
                } else if (!rightA) {
                    right++;
                }
            }
            // A side that never meets black, or meets black all the way out, runs to the edge, so
            // no closed white border can be found.
            if (right >= width) {
                sizeExceeded = true;
                break;
            }

            // Reset so the loop re-checks the current bottom row; the row scan spans left to the
            // right just found, so each side works on the box as already widened.
            bottom_cont = true;
            //search down
            while ((bottom_cont || !bottomA) && bottom < height) {
                //Check bottom row for black pixel
                bottom_cont = this.hasBlackLine(left, right, bottom, true);
                if (bottom_cont) {
                    bottom++;
                    bottomA = true;
                    cont = true;
                } else if (!bottomA) {
                    bottom++;
                }
            }
            if (bottom >= height) {
                sizeExceeded = true;
                break;
            }

            boolean left_cont = true;
            //search left
            while ((left_cont || !leftA) && left >= 0) {
                //Check left side column for black pixel
                left_cont = this.hasBlackLine(top, bottom, left, false);
                if (left_cont) {
                    left--;
                    leftA = true;
                    cont = true;
                } else if (!leftA) {
                    left--;
                }
            }
            // Mirrors the right-side check: left reaching -1 means the search ran past the image's
            // left edge.
            if (left < 0) {
                sizeExceeded = true;
                break;
            }


            boolean top_cont = true;
            //search up
            while ((top_cont || !topA) && top >= 0) {
                //Check top row for black pixel
                top_cont = this.hasBlackLine(left, right, top, true);
                if (top_cont) {
                    top--;
                    cont = true;
                    topA = true;
                } else if (!topA) {
                    top--;
                }
            }
            if (top < 0) {
                sizeExceeded = true;
                break;
            }

            if (cont) {
                checkedCorners = true;
            }

        }

        // Either condition means no closed white border was established around a region that had
        // black on it.
        if (sizeExceeded || !checkedCorners) {
            throw NotFoundException.getNotFoundInstance();
        }

        // The box width caps the diagonal offset for all four corners, vertical ones included.
        int size = right - left;
        int offset = 1;
        ResultPoint topRight = null;
        ResultPoint topLeft = null;
        ResultPoint bottomLeft = null;
        ResultPoint bottomRight = null;

        //Find each corner by walking diagonally in from the box's corner until a black point is hit
        while (bottomLeft == null && offset < size) {
            // The segment from (left, bottom-offset) to (left+offset, bottom) cuts the corner at
            // 45 degrees; offset grows by one per try, so the first black pixel hit is the one
            // nearest the corner along such diagonals, and offset 1 samples only (left, bottom-1).
            bottomLeft = this.findBlackPoint(left, bottom - offset, left + offset, bottom);
            offset++;
        }

        // No black pixel within size diagonal steps of this corner means no usable corner.
        if (bottomLeft == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        offset = 1;

        while (topLeft == null && offset < size) {
            topLeft = this.findBlackPoint(left, top + offset, left + offset, top);
            offset++;
        }

        if (topLeft == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        offset = 1;

        while (topRight == null && offset < size) {
            // Right-hand corners walk from the right edge leftward, mirroring the left-hand
            // searches.
            topRight = this.findBlackPoint(right, top + offset, right - offset, top);
            offset++;
        }

        if (topRight == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        offset = 1;

        while (bottomRight == null && offset < size) {
            bottomRight = this.findBlackPoint(right, bottom - offset, right - offset, bottom);
            offset++;
        }

        if (bottomRight == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        // The array comes back ordered top left, bottom left, top right, bottom right, which
        // differs from the argument order.
        return this.expandCorners(bottomRight, bottomLeft, topRight, topLeft);
    }

    /**
     * Moves each corner point by one pixel; the directions depend on which half of the image
     * the bottom right point lies in.
     */
    private ResultPoint[] expandCorners(ResultPoint bottomRight, ResultPoint bottomLeft, ResultPoint topRight, ResultPoint topLeft) {
        float midpointBtmRightX = bottomRight.getX();
        float midpointBtmRightY = bottomRight.getY();
        float midpointBottomLeftX = bottomLeft.getX();
        float midpointBottomLeftY = bottomLeft.getY();
        float midpointTopRightX = topRight.getX();
        float midpointTopRightY = topRight.getY();
        float midpointTopLeftX = topLeft.getX();
        float midpointTopLeftY = topLeft.getY();


        ResultPoint topLeftMod;
        ResultPoint bottomLeftMod;
        ResultPoint topRightMod;
        ResultPoint bottomRightMod;


        // Only the bottom right x is compared with half the image width. Example: width 100 and
        // bottom right at (60,70) takes the else branch, so a top left at (20,30) becomes (21,31)
        // and the bottom right becomes (59,69).
        if (midpointBtmRightX < this.width / 2.0f) {
            topLeftMod = new ResultPoint(midpointTopLeftX - 1, midpointTopLeftY + 1);
            bottomLeftMod = new ResultPoint(midpointBottomLeftX + 1, midpointBottomLeftY + 1);
            topRightMod = new ResultPoint(midpointTopRightX - 1, midpointTopRightY - 1);
            bottomRightMod = new ResultPoint(midpointBtmRightX + 1, midpointBtmRightY - 1);
        } else {
            topLeftMod = new ResultPoint(midpointTopLeftX + 1, midpointTopLeftY + 1);
            bottomLeftMod = new ResultPoint(midpointBottomLeftX + 1, midpointBottomLeftY - 1);
            topRightMod = new ResultPoint(midpointTopRightX - 1, midpointTopRightY + 1);
            bottomRightMod = new ResultPoint(midpointBtmRightX - 1, midpointBtmRightY - 1);
        }

        return new ResultPoint[] { topLeftMod, bottomLeftMod, topRightMod, bottomRightMod };
    }

    /**
     * Takes roundDistance evenly spaced samples along the line, rounding each to a pixel, and
     * returns the first black one or null; the end point itself is never sampled. Example: from
     * (0,3) to (3,0) the distance 4.243 rounds to 4, the steps are 0.75 and -0.75, and the samples
     * are (0,3), (1,2), (2,2), (2,1).
     */
    private ResultPoint findBlackPoint(float fromX, float fromY, float toX, float toY) {
        float distance = MathUtils.euclideanDistance(fromX, fromY, toX, toY);
        int roundDistance = MathUtils.roundHalfUp(distance);
        float slopeX = (toX - fromX) / roundDistance;
        float slopeY = (toY - fromY) / roundDistance;
        int x;
        int y;
        int i = 0;
        while (i < roundDistance) {

            x = MathUtils.roundHalfUp(fromX + slopeX * i);
            y = MathUtils.roundHalfUp(fromY + slopeY * i);

            if (image.get(x, y)) {
                return new ResultPoint(x, y);
            }

            i++;
        }
        return null;
    }

    /**
     * If x is true, scans row {@code constant} from lineStart to lineEnd for a black pixel,
     * if false, scans column {@code constant} over that range.
     */
    private boolean hasBlackLine(int lineStart, int lineEnd, int constant, boolean x) {
        // Returns at the first black pixel and gives false only after every pixel in the range is
        // white; image.get takes (x, y), so the row case passes i as x and the column case passes
        // it as y.
        int i = lineStart;
        //inclusive
        if (x) {
            while (i <= lineEnd) {
                if (image.get(i, constant)) {
                    return true;
                }
                i++;
            }
        } else {
            while (i <= lineEnd) {
                if (image.get(constant, i)) {
                    return true;
                }
                i++;
            }
        }
        return false;
    }

}
