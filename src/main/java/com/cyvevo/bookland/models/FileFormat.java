/*
 * File format descriptor with id, name and short name that Gson fills from the JSON keys id, name
 * and short_name, or that callers build directly. writeToParcel and the private Parcel constructor
 * both use the order identifier, name, shortName.
 */
package com.cyvevo.bookland.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class FileFormat implements Parcelable {
    
    /**
     * The JSON key "id" maps to the identifier field.
     */
    @SerializedName("id")
    private String identifier;
    
    @SerializedName("name")
    private String name;
    
    @SerializedName("short_name")
    private String shortName;
    
    /**
     * No-argument constructor; all fields start null.
     */
    public FileFormat() {
    }
    
    public FileFormat(String identifier, String name, String shortName) {
        this.identifier = identifier;
        this.name = name;
        this.shortName = shortName;
    }
    
    public String getIdentifier() {
        return identifier;
    }
    
    public void setIdentifier(String id) {
        this.identifier = id;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pa, int flags) {
        pa.writeString(identifier);
        pa.writeString(name);
        pa.writeString(shortName);
    }

    /**
     * Reads back in the order writeToParcel wrote; changing one side shifts the fields on the
     * other.
     */
    private FileFormat(final Parcel pa) {
        identifier = pa.readString();
        name = pa.readString();
        shortName = pa.readString();
    }
    
    /**
     * Android finds this static field by name to rebuild a FileFormat from a Parcel.
     */
    public static final Parcelable.Creator<FileFormat> CREATOR = new Parcelable.Creator<FileFormat>() {

        @Override
        public FileFormat createFromParcel(Parcel source) {
            return new FileFormat(source);
        }

        @Override
        public FileFormat[] newArray(int size) {
            return new FileFormat[size];
        }
    };

}
