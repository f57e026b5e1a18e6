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

    // The names the callers use for the accessors above.
    default ContainerStore containerStore() { return getDb(); }
    default ContainerStore getContainerStore() { return getDb(); }
    default ContainerStore containerRepository() { return getDb(); }
    default ContainerStore containers() { return getDb(); }
    default BolStore bolStore() { return getLocalDb(); }
    default BolStore getBolStore() { return getLocalDb(); }
    default BolStore billOfLadingStore() { return getLocalDb(); }
    default BolStore refTypes() { return getLocalDb(); }
    default String siteId() { return getContainerApiUrl(); }
    default String getBaseUrl() { return getContainerApiUrl(); }
    default MeasurementStore measurementStore() { return getSurveyStore(); }
    default MeasurementStore getMeasurementStore() { return getSurveyStore(); }
    default MeasurementStore measurementRepository() { return getSurveyStore(); }
    default DetectionStore summaryRepository() { return getRecordStore(); }
    default DetectionStore getSummaryRepository() { return getRecordStore(); }
    default DetectionStore getDetectionStore() { return getRecordStore(); }
}
