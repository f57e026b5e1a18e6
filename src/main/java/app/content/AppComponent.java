/*
 * Declares the container app's accessors for the container and bill-of-lading stores, the
 * container API URL, and the measurement and detection stores, on top of the base set. Default
 * methods forward alternate names to the primary getters, so each alias returns exactly what its
 * getter returns, including any memoized instance.
 */
package app.content;

import app.database.DetectionStore;
import app.database.MeasurementStore;
import ee.almemex.db.BolStore;
import ee.almemex.db.ContainerStore;

public interface AppComponent extends BaseComponent {
    ContainerStore getContainerStore();

    BolStore getBolStore();

    String getContainerApiUrl();

    MeasurementStore getMeasurementStore();

    DetectionStore getDetectionStore();

    // The names the callers use for the accessors above.
    default ContainerStore containerStore() { return getContainerStore(); }
    /**
     * In DaggerAppComponent the container store getter is memoized, so all three of these names
     * return the same instance per component.
     */
    default ContainerStore containerRepository() { return getContainerStore(); }
    default ContainerStore containers() { return getContainerStore(); }
    default BolStore bolStore() { return getBolStore(); }
    default BolStore billOfLadingStore() { return getBolStore(); }
    default String getBaseUrl() { return getContainerApiUrl(); }
    /**
     * In DaggerAppComponent the measurement and detection stores are built anew on each call, so
     * two calls through these aliases yield different objects.
     */
    default MeasurementStore measurementStore() { return getMeasurementStore(); }
    default MeasurementStore measurementRepository() { return getMeasurementStore(); }
    default DetectionStore summaryRepository() { return getDetectionStore(); }
    default DetectionStore getSummaryRepository() { return getDetectionStore(); }
}
