/*
 * A plain data holder with public fields that travels between screens as a Parcelable.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order, or the
 * values come back shifted. The FileHeader stays out of the parcel, so an unparcelled entry keeps
 * only the plain fields.
 */
package objects;

import android.os.Parcel;
import android.os.Parcelable;

import net.lingala.zip4j.model.FileHeader;

/**
 * One entry of a listing: a file or folder on disk, or a file inside an archive. size is the text
 * shown for it; longSize is the byte count that sorting compares.
 */
public class FileObject implements Parcelable {

    /**
     * The text fields start as empty strings, so a fresh object reads "" rather than null.
     */
    public String name = "";
    public String path = "";
    public String extension = "";
    public String size = "";
    public boolean isFolder;
    public boolean isFile;
    public boolean selected;
    /**
     * -1 means no icon has been set; FileUtils assigns one of its drawable ids.
     */
    public int idDrawable = -1;
    /**
     * Number of entries in a folder; it stays 0 for a file.
     */
    public int folderItems;
    public long longSize;
    /**
     * Milliseconds since the epoch, as File.lastModified and zip4j's epoch getter give.
     */
    public long lastModified;
    /** Set for an archive entry; not parcelled. */
    public FileHeader fileHeader;

    public FileObject() {
    }

    protected FileObject(Parcel in) {
        name = in.readString();
        path = in.readString();
        extension = in.readString();
        size = in.readString();
        // Each boolean travels as one byte: 1 for true, 0 for false.
        isFolder = in.readByte() != 0;
        isFile = in.readByte() != 0;
        selected = in.readByte() != 0;
        idDrawable = in.readInt();
        folderItems = in.readInt();
        longSize = in.readLong();
        lastModified = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(extension);
        dest.writeString(size);
        dest.writeByte((byte) (isFolder ? 1 : 0));
        dest.writeByte((byte) (isFile ? 1 : 0));
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeInt(idDrawable);
        dest.writeInt(folderItems);
        dest.writeLong(longSize);
        dest.writeLong(lastModified);
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so 0.
        return 0;
    }

    public static final Creator<FileObject> CREATOR = new Creator<FileObject>() {
        @Override
        public FileObject createFromParcel(Parcel in) {
            return new FileObject(in);
        }

        @Override
        public FileObject[] newArray(int size) {
            return new FileObject[size];
        }
    };

    public void setLongSize(long longSize) {
        this.longSize = longSize;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getSize() {
        return size;
    }
}
