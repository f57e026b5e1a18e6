/*
 * Assigns colours by first-seen position: an id's index in the list picks the palette entry,
 * wrapping after seven, so the eighth assortment gets green again.
 */
package painter;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import app.geometry.Marker;

/**
 * One colour per assortment, in the order the assortments are met; no assortment is grey.
 */
public class AssortmentPainter {
    private static final int[] PALETTE = {
            Color.GREEN, Color.BLUE, Color.YELLOW, Color.MAGENTA, Color.CYAN, Color.RED, Color.WHITE
    };
    private final List<Integer> assortments = new ArrayList<>();

    public void addAssortment(Integer assortmentId) {
        // Null and repeated ids are skipped, so each id keeps its first index and colour.
        if (assortmentId != null && !assortments.contains(assortmentId)) {
            assortments.add(assortmentId);
        }
    }

    public void addDetections(List<Marker> detections) {
        for (Marker detection : detections) {
            addAssortment(detection.getAssortmentId());
        }
    }

    public int getColor(Integer assortmentId) {
        int index = assortments.indexOf(assortmentId);
        // indexOf gives -1 for null or unregistered ids, which become grey; for example, index 9
        // gives 9 % 7 = 2, yellow.
        return index < 0 ? Color.GRAY : PALETTE[index % PALETTE.length];
    }
}
