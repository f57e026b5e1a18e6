package painter;

import android.graphics.Color;

/**
 * Colours of the assortments of one profile: the profile's own assortment stands out.
 */
public class ProfilePainter {
    private final Integer profileId;

    public ProfilePainter(Integer profileId) {
        this.profileId = profileId;
    }

    public int getColor(Integer assortmentId) {
        if (assortmentId == null) {
            return Color.GRAY;
        }
        // equals, not ==, because Integer identity fails outside the small cached range; with a
        // null profileId every id is blue.
        return assortmentId.equals(profileId) ? Color.GREEN : Color.BLUE;
    }
}
