/*
 * A store file record that Gson parses and that is passed as a Parcelable. It is compared by its
 * numeric id alone, so the same file from two listings counts once in a set even when other fields
 * differ.
 */
package com.cyvevo.bookland.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One downloadable file of a store item. url is the authorized download (owners, free items),
 * directDownloadUrl the download for guests. Two files are equal when their ids are.
 */
public class FileModel implements Parcelable {

	@SerializedName("id")
	private long id;
	@SerializedName("size")
	private long size;
	@SerializedName("filename")
	private String fileName;
	@SerializedName("caption")
	private String caption;
	@SerializedName("format")
	private FileFormat fileFormat;
	@SerializedName("direct_download_url")
	private String directDownloadUrl;
	/**
	 * Either JSON key fills url, so an item offered for rent returns its rent link through the
	 * same getter.
	 */
	@SerializedName(value = "url", alternate = {"url_for_rent"})
	private String url;

	public FileModel() {

	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public FileFormat getFileFormat() {
		return fileFormat;
	}

	public void setFileFormat(FileFormat fileFormat) {
		this.fileFormat = fileFormat;
	}

	public String getDirectDownloadUrl() {
		return directDownloadUrl;
	}

	public void setDirectDownloadUrl(String directDownloadUrl) {
		this.directDownloadUrl = directDownloadUrl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof FileModel)) {
			return false;
		}
		// Size, names and URLs play no part in equality. Two records whose id was never set both
		// hold 0 and so are equal.
		return id == ((FileModel) o).id;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int by XORing its two halves. For example, id 4294967297
		// (0x100000001) gives (int)(0x100000001 ^ 0x1) = 0.
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public String toString() {
		return "FileModel [id=" + id + ", fileName=" + fileName + ", url=" + url + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel pa, int flags) {
		// The field order here must match the Parcel constructor exactly.
		pa.writeLong(id);
		pa.writeLong(size);
		pa.writeString(fileName);
		pa.writeString(caption);
		// FileFormat goes in as a nested Parcelable and is read back with its own class loader. It
		// may be null.
		pa.writeParcelable(fileFormat, flags);
		pa.writeString(directDownloadUrl);
		pa.writeString(url);
	}

	private FileModel(final Parcel pa) {
		id = pa.readLong();
		size = pa.readLong();
		fileName = pa.readString();
		caption = pa.readString();
		fileFormat = pa.readParcelable(FileFormat.class.getClassLoader());
		directDownloadUrl = pa.readString();
		url = pa.readString();
	}

	public static final Parcelable.Creator<FileModel> CREATOR = new Parcelable.Creator<FileModel>() {

		@Override
		public FileModel createFromParcel(Parcel source) {
			return new FileModel(source);
		}

		@Override
		public FileModel[] newArray(int size) {
			return new FileModel[size];
		}
	};
}
