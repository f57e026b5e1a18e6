package app.geometry;

/**
 * Plain holder; every field is boxed and may be null.
 */
public class Summary
{
    private Integer count;
    private Integer position;
    private Integer total;
    private Integer rank;
    private Double maximum;
    private Double average;
    private Double scaleFactor;
    private String title;

    public Integer getPosition() {
        return position;
    }

    public Double getMaximum() {
        return maximum;
    }

    public Integer getRank() {
        return rank;
    }

    public Double getAverage() {
        return average;
    }

    public String getTitle() {
        return title;
    }

    public Double getScaleFactor() {
        return scaleFactor;
    }

    public Integer getCount() {
        return count;
    }

    public Integer getTotal() {
        return total;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    /**
     * The value is dropped and not stored.
     */
    public void setPlaceholder(Integer placeholder) {

    }

    public void setMaximum(Double maximum) {
        this.maximum = maximum;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }

    public void setAverage(Double average) {
        this.average = average;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setScaleFactor(Double scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }
}
