package app.geometry;

/**
 * Toggle with a time, duration and count; timestamp stays null until set.
 */
public class TimedToggle extends Toggle
{
    private Long timestamp;
    private int duration;
    private int count;

    public TimedToggle()
    {
    }

    public Long getTimestamp()
    {
        return timestamp;
    }

    public int getDuration() {
        return duration;
    }

    public int getCount() {
        return count;
    }

    public void setTimestamp(Long timestamp)
    {
        this.timestamp = timestamp;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
