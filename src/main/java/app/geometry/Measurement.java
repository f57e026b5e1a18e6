/*
 * Holds one measurement record as boxed, nullable fields: the picture and its image identifiers,
 * reference points and box edges, the detected log count, average diameter and volume, upload and
 * deletion state, and QR reference data. Several Integer fields act as flags read by the
 * is-methods; most of these treat any non-zero value as true, but isPreexisting accepts only
 * exactly 1. createWithAppVersion is the factory that stamps the installed app's version code.
 * copy clones every field, and copyAndReset builds on copy to produce a fresh record for measuring
 * again. The class is Serializable, and every field is a boxed number or a String.
 */
package app.geometry;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.Serializable;

import app.util.RefTypes;

public class Measurement implements Serializable
{
    private Integer id;
    private Integer type;
    private Integer apiMeasurementId;
    private String pictureName;
    private Integer imageId;
    private Integer imageHash;
    private Double volume;
    private Double referenceX1;
    private Double referenceX2;
    private Integer deviceAngle;

    private Integer containerId;

    private Long dateTaken;

    private Long dateMeasured;

    /**
     * Defaults to 0, but copyAndReset sets it to null, so getUploaded can return either 0 or null
     * for a record without an upload.
     */
    private Integer uploaded = 0;

    /**
     * Defaults to 0; isPreexisting counts only the value 1 as true and reads null as false.
     */
    private Integer preexisting = 0;

    private String extension;

    private String comment;

    private Integer versionCode;

    private Double width;

    private Double height;

    private Integer timberType;

    private Double logLength;

    private Double referenceY1;

    private Double referenceY2;

    private Integer logCount;

    private Double averageDiameter;

    private Double coef;

    private Integer assortmentId;

    /**
     * Has no default, so isDeleted stays false until a value is set; any non-zero value counts as
     * deleted.
     */
    private Integer deleted;

    private Double boxLeft;


    private Double boxRight;

    private Double boxTop;


    private Double boxBottom;


    private Double refSize;

    private String drivePath;

    private Integer formula;

    private String uuid;

    /**
     * Starts at 0; isMeasured treats any non-zero value as measured, and copyAndReset puts it back
     * to 0.
     */
    private Integer measured = 0;


    //QR Code extra data
    private Integer refType;
    private Double qrSizeReal;
    private Double qrSizePx;

    /**
     * Both constructors leave this null, while copyAndReset sets it to 0.
     */
    private Integer uploadAttempts;

    private Integer detectorId;

    public Measurement()
    {
    }

    /**
     * Looks up this app's own package info, reads its versionCode, and stores it on a new
     * measurement that is otherwise empty.
     */
    public static Measurement createWithAppVersion(Context context)
    {
        int versionCode = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            // versionCode is a plain int field of PackageInfo, so a lookup with flags 0 is enough
            // to read it.
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Failure is only logged: the caller still gets a measurement, with version code 0,
            // and no exception.
            e.printStackTrace();
        }
        Measurement measurement = new Measurement();
        measurement.setVersionCode(versionCode);
        return measurement;
    }

    /**
     * Compares the unboxed type with 1, so type must be set first or this throws
     * NullPointerException. isTypeTwo, isTypeThree and isTypeOneOrThree share this precondition.
     */
    public boolean isTypeOne()
    {
        return getType() == 1;
    }

    public void setAverageDiameter(Double averageDiameter) {
        this.averageDiameter = averageDiameter;
    }

    public Integer getLogCount() {
        return logCount;
    }

    public void setLogCount(Integer logCount) {
        this.logCount = logCount;
    }

    public Double getLogLength() {
        return logLength;
    }

    public void setLogLength(Double logLength) {
        this.logLength = logLength;
    }

    public String getPictureName() {
        return pictureName;
    }

    public void setPictureName(String pictureName) {
        this.pictureName = pictureName;
    }

    public Integer getPreexisting() {
        return preexisting;
    }

    public void setPreexisting(Integer preexisting) {
        this.preexisting = preexisting;
    }

    public Double getQrSizePx() {
        return qrSizePx;
    }

    public void setQrSizePx(Double qrSizePx) {
        this.qrSizePx = qrSizePx;
    }

    public Double getQrSizeReal() {
        return qrSizeReal;
    }

    public void setQrSizeReal(Double qrSizeReal) {
        this.qrSizeReal = qrSizeReal;
    }

    public Double getRefSize() {
        return refSize;
    }

    public void setRefSize(Double refSize) {
        this.refSize = refSize;
    }

    public Integer getRefType() {
        return refType;
    }

    public void setRefType(Integer refType) {
        this.refType = refType;
    }

    public Double getReferenceX1() {
        return referenceX1;
    }

    public void setReferenceX1(Double referenceX1) {
        this.referenceX1 = referenceX1;
    }

    public Double getReferenceX2() {
        return referenceX2;
    }

    public void setReferenceX2(Double referenceX2) {
        this.referenceX2 = referenceX2;
    }

    public Double getReferenceY1() {
        return referenceY1;
    }

    public void setReferenceY1(Double referenceY1) {
        this.referenceY1 = referenceY1;
    }

    public Double getReferenceY2() {
        return referenceY2;
    }

    public void setReferenceY2(Double referenceY2) {
        this.referenceY2 = referenceY2;
    }

    public Integer getTimberType() {
        return timberType;
    }

    public void setTimberType(Integer timberType) {
        this.timberType = timberType;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getUploadAttempts() {
        return uploadAttempts;
    }

    public void setUploadAttempts(Integer uploadAttempts) {
        this.uploadAttempts = uploadAttempts;
    }

    public Integer getUploaded() {
        return uploaded;
    }

    public void setUploaded(Integer uploaded) {
        this.uploaded = uploaded;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Integer getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(Integer versionCode) {
        this.versionCode = versionCode;
    }

    public Double getVolume() {
        return volume;
    }

    public void setVolume(Double volume) {
        this.volume = volume;
    }

    public Double getWidth() {
        return width;
    }

    public void setWidth(Double width) {
        this.width = width;
    }

    /**
     * Null and 0 give false; any other value, such as 2, gives true.
     */
    public boolean isDeleted() {
        return deleted != null && deleted != 0;
    }

    public boolean isMeasured()
    {
        return measured != null && measured != 0;
    }

    public boolean isTypeTwo()
    {
        return getType() == 2;
    }

    public boolean isTypeThree()
    {
        return getType() == 3;
    }

    /**
     * getType is read once per comparison, so a type of 3 fails the first test and passes the
     * second.
     */
    public boolean isTypeOneOrThree() { return getType() == 1 ||  getType() == 3; }

    /**
     * Unlike isDeleted and isMeasured, only exactly 1 is true here; null, 0 and 2 all give false.
     */
    public boolean isPreexisting() {
        return preexisting == null ? false : preexisting == 1;
    }

    /**
     * Unboxes refType, so a null refType throws NullPointerException; isRefTypeObject does the same.
     */
    public boolean isRefTypeQr()
    {
        return refType == RefTypes.RT_QR_CODE;
    }

    public boolean isRefTypeObject()
    {
        return refType == RefTypes.RT_REFERENCE_OBJECT;
    }

    // Copy with the measured results cleared; when keepPaths is set, id, API id, comment and uuid are kept.
    public Measurement copyAndReset(boolean keepPaths)
    {
        // Starts from a full copy, so the picture, image ids, reference points, width, height,
        // type, timber type, assortment, formula and drive path all carry over; only the fields
        // set below change.
        Measurement measurement = copy();
        if (keepPaths == false)
            measurement.setId(null);
        measurement.volume = null;
        if (keepPaths == false)
            measurement.apiMeasurementId = null;
        measurement.dateMeasured = null;
        // Here uploaded becomes null rather than its default 0, while measured and uploadAttempts
        // are set back to 0.
        measurement.uploaded = null;
        if (keepPaths == false)
            measurement.comment = null;
        measurement.logCount = null;
        measurement.averageDiameter = null;
        measurement.coef = null;
        measurement.boxLeft = null;
        measurement.boxRight = null;
        measurement.boxTop = null;
        measurement.boxBottom = null;
        if (keepPaths == false)
            measurement.uuid = null;
        measurement.measured = 0;
        // Only the pixel size of the QR code is cleared; refType and qrSizeReal are kept, so the
        // QR reference setup carries over to the new measurement.
        measurement.qrSizePx = null;
        measurement.uploadAttempts = 0;

        return measurement;
    }

    /**
     * Copies every field through its setter, one by one. Each field holds an immutable boxed
     * number or a String, so the copy shares no mutable state with this object. A field added to
     * the class must also be added here, or both copy and copyAndReset will drop it.
     */
    public Measurement copy()
    {
        Measurement measurement = new Measurement();
        measurement.setId(getId());
        measurement.setImageId(getImageId());
        measurement.setImageHash(getImageHash());
        measurement.setDateTaken(getDateTaken());
        measurement.setVolume(getVolume());
        measurement.setContainerId(getContainerId());
        measurement.setReferenceY1(getReferenceY1());
        measurement.setReferenceY2(getReferenceY2());
        measurement.setReferenceX1(getReferenceX1());
        measurement.setReferenceX2(getReferenceX2());
        measurement.setLogLength(getLogLength());
        measurement.setDeviceAngle(getDeviceAngle());
        measurement.setPictureName(getPictureName());
        measurement.setUploaded(getUploaded());
        measurement.setPreexisting(getPreexisting());
        measurement.setApiMeasurementId(getApiMeasurementId());
        measurement.setDeleted(getDeleted());
        measurement.setExtension(getExtension());
        measurement.setComment(getComment());
        measurement.setWidth(getWidth());
        measurement.setHeight(getHeight());
        measurement.setLogCount(getLogCount());
        measurement.setAverageDiameter(getAverageDiameter());
        measurement.setCoef(getCoef());
        measurement.setType(getType());
        measurement.setTimberType(getTimberType());
        measurement.setAssortmentId(getAssortmentId());
        measurement.setDeleted(getDeleted());
        measurement.setBoxLeft(getBoxLeft());
        measurement.setVersionCode(getVersionCode());
        measurement.setDateMeasured(getDateMeasured());
        measurement.setBoxRight(getBoxRight());
        measurement.setFormula(getFormula());
        measurement.setBoxTop(getBoxTop());
        measurement.setBoxBottom(getBoxBottom());
        measurement.setRefSize(getRefSize());
        measurement.setDrivePath(getDrivePath());
        measurement.setUuid(getUuid());
        // measured is copied as its raw value, so a null stays null, which isMeasured reads as
        // false.
        measurement.setMeasured(getMeasured());
        measurement.setRefType(getRefType());
        measurement.setQrSizeReal(getQrSizeReal());
        measurement.setQrSizePx(getQrSizePx());
        measurement.setUploadAttempts(getUploadAttempts());
        measurement.setDetectorId(getDetectorId());
        return measurement;
    }

    public Integer getApiMeasurementId() {
        return apiMeasurementId;
    }

    public void setApiMeasurementId(Integer apiMeasurementId) {
        this.apiMeasurementId = apiMeasurementId;
    }

    public Integer getAssortmentId() {
        return assortmentId;
    }

    public void setAssortmentId(Integer assortmentId) {
        this.assortmentId = assortmentId;
    }

    public Double getAverageDiameter() {
        return averageDiameter;
    }

    public Double getBoxBottom() {
        return boxBottom;
    }

    public void setBoxBottom(Double boxBottom) {
        this.boxBottom = boxBottom;
    }

    public Double getBoxLeft() {
        return boxLeft;
    }

    public void setBoxLeft(Double boxLeft) {
        this.boxLeft = boxLeft;
    }

    public Double getBoxRight() {
        return boxRight;
    }

    public void setBoxRight(Double boxRight) {
        this.boxRight = boxRight;
    }

    public Double getBoxTop() {
        return boxTop;
    }

    public void setBoxTop(Double boxTop) {
        this.boxTop = boxTop;
    }

    public Double getCoef() {
        return coef;
    }

    public void setCoef(Double coef) {
        this.coef = coef;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Integer getContainerId() {
        return containerId;
    }

    public void setContainerId(Integer containerId) {
        this.containerId = containerId;
    }

    public Long getDateMeasured() {
        return dateMeasured;
    }

    public void setDateMeasured(Long dateMeasured) {
        this.dateMeasured = dateMeasured;
    }

    public Long getDateTaken() {
        return dateTaken;
    }

    public void setDateTaken(Long dateTaken) {
        this.dateTaken = dateTaken;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public Integer getDetectorId() {
        return detectorId;
    }

    public void setDetectorId(Integer detectorId) {
        this.detectorId = detectorId;
    }

    public Integer getDeviceAngle() {
        return deviceAngle;
    }

    public void setDeviceAngle(Integer deviceAngle) {
        this.deviceAngle = deviceAngle;
    }

    public String getDrivePath() {
        return drivePath;
    }

    public void setDrivePath(String drivePath) {
        this.drivePath = drivePath;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public Integer getFormula() {
        return formula;
    }

    public void setFormula(Integer formula) {
        this.formula = formula;
    }

    public Double getHeight() {
        return height;
    }

    public void setHeight(Double height) {
        this.height = height;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getImageHash() {
        return imageHash;
    }

    public void setImageHash(Integer imageHash) {
        this.imageHash = imageHash;
    }

    public Integer getImageId() {
        return imageId;
    }

    public void setImageId(Integer imageId) {
        this.imageId = imageId;
    }

    public Integer getMeasured() {
        return measured;
    }

    public void setMeasured(Integer measured) {
        this.measured = measured;
    }

    /**
     * Lists every field. The measured flag is printed under the key isMeasured as its raw integer,
     * not as a boolean.
     */
    @Override
    public String toString() {
        return "Measurement{" +
                "id=" + id +
                ", type=" + type +
                ", apiMeasurementId=" + apiMeasurementId +
                ", pictureName='" + pictureName + '\'' +
                ", imageId=" + imageId +
                ", imageHash=" + imageHash +
                ", volume=" + volume +
                ", referenceX1=" + referenceX1 +
                ", referenceX2=" + referenceX2 +
                ", deviceAngle=" + deviceAngle +
                ", containerId=" + containerId +
                ", dateTaken=" + dateTaken +
                ", dateMeasured=" + dateMeasured +
                ", uploaded=" + uploaded +
                ", preexisting=" + preexisting +
                ", extension='" + extension + '\'' +
                ", comment='" + comment + '\'' +
                ", versionCode=" + versionCode +
                ", width=" + width +
                ", height=" + height +
                ", timberType=" + timberType +
                ", logLength=" + logLength +
                ", referenceY1=" + referenceY1 +
                ", referenceY2=" + referenceY2 +
                ", logCount=" + logCount +
                ", averageDiameter=" + averageDiameter +
                ", coef=" + coef +
                ", assortmentId=" + assortmentId +
                ", deleted=" + deleted +
                ", boxLeft=" + boxLeft +
                ", boxRight=" + boxRight +
                ", boxTop=" + boxTop +
                ", boxBottom=" + boxBottom +
                ", refSize=" + refSize +
                ", drivePath='" + drivePath + '\'' +
                ", formula=" + formula +
                ", uuid='" + uuid + '\'' +
                ", isMeasured=" + measured +
                ", refType=" + refType +
                ", qrSizeReal=" + qrSizeReal +
                ", qrSizePx=" + qrSizePx +
                ", uploadAttempts=" + uploadAttempts +
                ", detectorId=" + detectorId +
                '}';
    }
}
