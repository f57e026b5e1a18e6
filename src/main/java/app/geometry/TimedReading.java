package app.geometry;

/**
 * Reading with the date of its latest measurement and its measurement count; the count defaults
 * to 0.
 */
public class TimedReading extends Reading
{
    private Long timestamp;
    private int measurementCount;

    public TimedReading()
    {
        super();
    }

    public Long getTimestamp()
    {
        return timestamp;
    }

    public int getMeasurementCount()
    {
        return measurementCount;
    }

    /**
     * Only a strictly positive measurementCount counts; 0 and negatives do not.
     */
    public boolean hasMeasurements()
    {
        return getMeasurementCount() > 0;
    }

    public void setTimestamp(Long timestamp)
    {
        this.timestamp = timestamp;
    }

    public void setMeasurementCount(int measurementCount) {
        this.measurementCount = measurementCount;
    }
}
