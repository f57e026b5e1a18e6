package app.geometry;

/**
 * Reading with a timestamp and a duration; duration defaults to 0.
 */
public class TimedReading extends Reading
{
    private Long timestamp;
    private int duration;

    public TimedReading()
    {
        super();
    }

    public Long getTimestamp()
    {
        return timestamp;
    }

    public int getDuration()
    {
        return duration;
    }

    /**
     * Only a strictly positive duration counts; 0 and negatives do not.
     */
    public boolean hasDuration()
    {
        return getDuration() > 0;
    }

    public void setTimestamp(Long timestamp)
    {
        this.timestamp = timestamp;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
