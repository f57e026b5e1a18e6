package app.geometry;

/**
 * One log end of a measurement, as its log_detection row holds it: the centre and radius in
 * image pixels, the radius in cm, the assortment or cull class, and the QR code on it with the
 * code's side in pixels. Plain holder; every field is boxed and may be null.
 */
public class Summary
{
    private Integer x;
    private Integer assortmentId;
    private Integer y;
    private Integer classId;
    private Double cmRadius;
    private Double pixelRadius;
    private Double qrSize;
    private String qrCode;

    public Integer getAssortmentId() {
        return assortmentId;
    }

    public Double getCmRadius() {
        return cmRadius;
    }

    public Integer getClassId() {
        return classId;
    }

    public Double getPixelRadius() {
        return pixelRadius;
    }

    public String getQrCode() {
        return qrCode;
    }

    public Double getQrSize() {
        return qrSize;
    }

    public Integer getX() {
        return x;
    }

    public Integer getY() {
        return y;
    }

    public void setAssortmentId(Integer assortmentId) {
        this.assortmentId = assortmentId;
    }

    /**
     * The value is dropped and not stored.
     */
    public void setMeasurementId(Integer measurementId) {

    }

    public void setCmRadius(Double cmRadius) {
        this.cmRadius = cmRadius;
    }

    public void setClassId(Integer classId) {
        this.classId = classId;
    }

    public void setPixelRadius(Double pixelRadius) {
        this.pixelRadius = pixelRadius;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public void setQrSize(Double qrSize) {
        this.qrSize = qrSize;
    }

    public void setX(Integer x) {
        this.x = x;
    }

    public void setY(Integer y) {
        this.y = y;
    }
}
