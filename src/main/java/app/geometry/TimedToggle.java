package app.geometry;

/**
 * Toggle with the date of its latest measurement and its measurement and container counts;
 * timestamp stays null until set.
 */
public class TimedToggle extends Toggle
{
    private Long timestamp;
    private int measurementCount;
    private int containerCount;

    public TimedToggle()
    {
    }

    public Long getTimestamp()
    {
        return timestamp;
    }

    public int getMeasurementCount() {
        return measurementCount;
    }

    public int getContainerCount() {
        return containerCount;
    }

    public void setTimestamp(Long timestamp)
    {
        this.timestamp = timestamp;
    }

    public void setMeasurementCount(int measurementCount) {
        this.measurementCount = measurementCount;
    }

    public void setContainerCount(int containerCount) {
        this.containerCount = containerCount;
    }
}
