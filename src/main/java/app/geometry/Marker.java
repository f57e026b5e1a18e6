/*
 * Holds one marker placed on an image: its position, drawn size, radius in cm, class or
 * assortment, QR code and size, volume, and its visited and locked states. It implements
 * Parcelable so it can travel inside a Parcel. For that, writeToParcel and the Parcel constructor
 * must handle the fields in the same order, with a presence byte before each nullable number. The
 * copy constructor duplicates every field.
 */
package app.geometry;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

public class Marker implements Parcelable
{
    private float x;
    private float y;
    private Integer assortmentId;
    private Double cmRadius;
    private Integer classId;
    private Double volume;
    private Double qrSize;
    private double size;
    private boolean visited = false;
    private String qrCode;
    private boolean locked = false;


    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }


    public boolean isVisited() {
        return visited;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setAssortmentId(Integer assortmentId) {
        this.assortmentId = assortmentId;
    }

    /**
     * Copies the two coordinates, so later changes to the passed PointF do not move the marker; a
     * null position throws NullPointerException.
     */
    public void setPosition(PointF position)
    {
        x = position.x;
        y = position.y;
    }

    public void setCmRadius(Double cmRadius)
    {
        this.cmRadius = cmRadius;
    }

    public void setClassId(Integer classId)
    {
        this.classId = classId;
    }

    public void setVisited(boolean visited) {
        this.visited = visited;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public void setQrSize(Double qrSize) {
        this.qrSize = qrSize;
    }

    public void setVolume(Double volume) {
        this.volume = volume;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public Integer getAssortmentId()
    {
        return assortmentId;
    }

    /**
     * Builds a new PointF on each call, so changing the returned point does not move the marker;
     * use setPosition for that.
     */
    public PointF getPosition()
    {
        return new PointF(x, y);
    }

    public Double getCmRadius()
    {
        return cmRadius;
    }

    public Integer getClassId()
    {
        return classId;
    }

    public double getSize() {
        return size;
    }

    public String getQrCode() {
        return qrCode;
    }

    public Double getQrSize()
    {
        return qrSize;
    }

    public Double getVolume()
    {
        return volume;
    }

    /**
     * Copies field by field. All eleven fields are primitives, boxed numbers or a String, so the
     * two markers share no mutable state.
     */
    public Marker(Marker other)
    {
        this.x = other.x;
        this.y = other.y;
        this.size = other.size;
        this.cmRadius = other.cmRadius;
        this.classId = other.classId;
        this.assortmentId = other.assortmentId;
        this.qrCode = other.qrCode;
        this.qrSize = other.qrSize;
        this.volume = other.volume;
        this.visited = other.visited;
        this.locked = other.locked;
    }

    public Marker()
    {
    }


    /**
     * No file descriptors are written, so the contents flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each nullable Double or Integer is written as byte 0 when null, or as byte 1 followed by the
     * value, because the primitive write methods cannot take null. For example, a cmRadius of 12.5
     * writes byte 1 then 12.5, while a null classId writes only byte 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(x);
        dest.writeFloat(y);
        dest.writeDouble(size);
        if (cmRadius == null)
            dest.writeByte((byte) 0);
        else {
            dest.writeByte((byte) 1);
            dest.writeDouble(cmRadius);
        }
        if (classId == null)
            dest.writeByte((byte) 0);
        else {
            dest.writeByte((byte) 1);
            dest.writeInt(classId);
        }
        if (assortmentId == null)
            dest.writeByte((byte) 0);
        else {
            dest.writeByte((byte) 1);
            dest.writeInt(assortmentId);
        }
        // writeString accepts null, so qrCode needs no presence byte.
        dest.writeString(qrCode);
        if (qrSize == null)
            dest.writeByte((byte) 0);
        else {
            dest.writeByte((byte) 1);
            dest.writeDouble(qrSize);
        }
        if (volume == null)
            dest.writeByte((byte) 0);
        else {
            dest.writeByte((byte) 1);
            dest.writeDouble(volume);
        }
        // Each boolean takes one byte, 1 or 0, and is read back as true for any non-zero byte.
        dest.writeByte((byte) (visited ? 1 : 0));
        dest.writeByte((byte) (locked ? 1 : 0));
    }

    /**
     * Reads in exactly the order writeToParcel writes. A presence byte of 0 gives null and no
     * value is read, so changing the order in only one of the two methods would misalign every
     * later field.
     */
    protected Marker(Parcel in) {
        x = in.readFloat();
        y = in.readFloat();
        size = in.readDouble();
        cmRadius = in.readByte() == 0 ? null : in.readDouble();
        classId = in.readByte() == 0 ? null : in.readInt();
        assortmentId = in.readByte() == 0 ? null : in.readInt();
        qrCode = in.readString();
        qrSize = in.readByte() == 0 ? null : in.readDouble();
        volume = in.readByte() == 0 ? null : in.readDouble();
        visited = in.readByte() != 0;
        locked = in.readByte() != 0;
    }

    /**
     * Android uses CREATOR to rebuild markers, and arrays of them, from a Parcel.
     */
    public static final Creator<Marker> CREATOR = new Creator<Marker>() {
        @Override
        public Marker createFromParcel(Parcel in) {
            return new Marker(in);
        }

        @Override
        public Marker[] newArray(int size) {
            return new Marker[size];
        }
    };
}
