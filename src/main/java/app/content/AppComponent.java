package app.content;

import app.database.DetectionStore;
import app.database.MeasurementStore;
import ee.almemex.db.BolStore;
import ee.almemex.db.ContainerStore;

/**
 * Adds the container stores and the container API URL to the shared base accessors.
 */
public interface AppComponent extends BaseComponent {
    ContainerStore getDb();

    BolStore getLocalDb();

    String getContainerApiUrl();

    MeasurementStore getSurveyStore();

    DetectionStore getRecordStore();

}
