/*
 * Holds one library book's metadata and moves it between Android components as a Parcelable. The
 * Parcel constructor reads fields in exactly the order writeToParcel writes them, so a field added
 * to one must be added to the other at the same position. Optional raw tags are kept as two
 * parallel key and value arrays, stored and written only when both are present, non-empty and the
 * same length. Identity is the id alone: equals and hashCode ignore every other field, while
 * update and getTagValue map BookTags values onto fields.
 */
package com.cyvevo.bookshelf.lib;

import android.os.Parcel;
import android.os.Parcelable;

public final class BookT implements Parcelable
{
	private final long id;
	private String title;
	private String author;
	private String mimeType;
	private String[] paths;
	private int errorCount;
	private String genres;
	private String series;
	private String isbn;
	private String publisher;
	private String publisherYear;
	private String annotation;
	private float rating;
	private long timeAdded;
	private long timeOpened;
	private int fileLength;
	private boolean isFavorite;
	private float complete;
	private byte[] hash;

	/**
	 * Not written to the Parcel, so a copy made through CREATOR starts with false.
	 */
	public boolean outdated;
	
	/**
	 * Parallel arrays: realTagValues[i] is the value for realTagKeys[i]. Both stay null when no
	 * raw tags are held.
	 */
	private String[] realTagKeys = null;
	private String[] realTagValues = null;
	
	private BookT(long id, String title, String author, String mimeType,
					String genres, String series, String isbn, String publisher,
					String publisherYear, String annotation, float rating,
					long timeAdded, long timeOpened, int fileLength,
					boolean isFavorite, float complete, String[] paths,
					int error_count, byte[] hash)
	{
		super();
		this.id = id;
		this.title = title;
		this.author = author;
		// Interned so equal MIME types share one String instance; null becomes an empty string, so
		// writeToParcel and the intern() in the Parcel constructor never meet null.
		this.mimeType = mimeType == null ? "" : mimeType.intern();
		this.errorCount = error_count;
		this.genres = genres;
		this.series = series;
		this.isbn = isbn;
		this.publisher = publisher;
		this.publisherYear = publisherYear;
		this.annotation = annotation;
		this.rating = rating;
		this.timeAdded = timeAdded;
		this.timeOpened = timeOpened;
		this.fileLength = fileLength;
		this.isFavorite = isFavorite;
		this.complete = complete;
		this.paths = paths;
		this.hash = hash;
	}

	private BookT(Parcel source) {
		id = source.readLong();
		title = source.readString();
		author = source.readString();
		mimeType = source.readString().intern();
		paths = source.createStringArray();
		errorCount = source.readInt();
		genres = source.readString();
		series = source.readString();
		isbn = source.readString();
		publisher = source.readString();
		publisherYear = source.readString();
		annotation = source.readString();
		rating = source.readFloat();
		timeAdded = source.readLong();
		timeOpened = source.readLong();
		fileLength = source.readInt();
		// The writer uses 1 for true; any nonzero int reads back as true.
		isFavorite = source.readInt() != 0 ? true : false;
		complete = source.readFloat();
		hash = source.createByteArray();
		// Count written by writeToParcel: 0 means no raw tags follow; otherwise two string arrays
		// of this length come next and are read into pre-sized arrays.
		int len = source.readInt();
		if (len > 0) {
			realTagKeys = new String[len];
			realTagValues = new String[len];
			source.readStringArray(realTagKeys);
			source.readStringArray(realTagValues);
		}
	}

	private BookT(long id, String title, String author, String mimeType,
				String genres, String series, String isbn, String publisher,
				String publisherYear, String annotation, float rating,
				long timeAdded, long timeOpened, int fileLength,
				boolean isFavorite, float complete, String[] paths,
				int error_count, byte[] hash, String[] realTagKeys,
				String[] realTagValues) {
		this(id, title, author, mimeType, genres, series, isbn, publisher, publisherYear, annotation, rating, timeAdded, timeOpened,
				fileLength, isFavorite, complete, paths, error_count, hash);
		// Mismatched, empty or half-null tag arrays are dropped without error, leaving both fields
		// null.
		if (realTagKeys != null && realTagValues != null && realTagKeys.length > 0
				&& realTagKeys.length == realTagValues.length) {
			this.realTagKeys = realTagKeys;
			this.realTagValues = realTagValues;			
		}		
	}
  
 	@Override
	public int describeContents() {
		return 0;
	}
  
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		// Null strings are written as empty strings, so after a round trip getPublisher, getISBN
		// and the other getters return "" where the source object returned null.
		dest.writeString(title != null ? title : "");
		dest.writeString(author != null ? author : "");
		dest.writeString(mimeType);
		dest.writeStringArray(paths);
		dest.writeInt(this.errorCount);
		dest.writeString(genres != null ? genres : "");
		dest.writeString(series != null ? series : "");
		dest.writeString(isbn != null ? isbn : "");
		dest.writeString(publisher != null ? publisher : "");
		dest.writeString(publisherYear != null ? publisherYear : "");
		dest.writeString(annotation != null ? annotation : "");
		dest.writeFloat(rating);
		dest.writeLong(timeAdded);
		dest.writeLong(timeOpened);
		dest.writeInt(fileLength);
		dest.writeInt(isFavorite ? 1 : 0);
		dest.writeFloat(complete);
		dest.writeByteArray(hash);
		// Same check as the tagged constructor, so the count written and the arrays that follow
		// agree.
		if (realTagKeys != null && realTagValues != null && realTagKeys.length > 0
				&& realTagKeys.length == realTagValues.length) {			
			dest.writeInt(realTagKeys.length);
			dest.writeStringArray(realTagKeys);
			dest.writeStringArray(realTagValues);
		} else {
			dest.writeInt(0);
		}
	}
  
	public static final Parcelable.Creator<BookT> CREATOR = new Parcelable.Creator<BookT>() {
	    @Override
	    public BookT createFromParcel(Parcel source) {
	    	return new BookT(source);
	    }
	    
	    @Override
	    public BookT[] newArray(int size) {
	      return new BookT[size];
	    }
	};	
	
	/**
	 * Applies a string edit to the field behind tag; tags not listed, such as TAG_TIME_OPENED or
	 * TAG_ERRORS, are ignored. For TAG_RATING and TAG_COMPLEAT the value must parse as a float or
	 * NumberFormatException is thrown. TAG_MIME_TYPE needs a non-null value because it is
	 * interned.
	 */
	public void update(BookTags tag, String value) {		
  		switch (tag) {
  			case TAG_TITLE:
  				this.title = value;
  				break;
  			case TAG_AUTHORS:
  				this.author = value;
  				break;
  			case TAG_SERIES:
  				this.series = value; 
  				break;
  			case TAG_GENRES:
  				this.genres = value; 
  				break;
  			case TAG_IS_FAVORITE:
  				// A case-insensitive "true" gives true; any other text, including null, gives
  				// false.
  				this.isFavorite = Boolean.parseBoolean(value);
  				break;  				
  			case TAG_ISBN:
  				this.isbn = value; 
  				break;
  			case TAG_PUBLISHER:
  				this.publisher = value; 
  				break;
  			case TAG_PUBLISH_YEAR:
  				this.publisherYear = value; 
  				break;
  			case TAG_MIME_TYPE:
  				this.mimeType = value.intern(); 
  				break;
  			case TAG_ANNOTATION:
  				this.annotation = value;    				  				
  				break;
  			case TAG_RATING:
  				this.rating = Float.parseFloat(value);
  				break;
  			case TAG_COMPLEAT:
  				this.complete = Float.parseFloat(value);
  				break;
  			default:
  				break;
  		}
  	}
  
	/**
	 * Returns the field behind tag, with primitives boxed as Boolean, Float, Long or Integer, or
	 * null for tags that map to no field here.
	 */
	public Object getTagValue(BookTags tag) {
		Object result = null;
  		switch (tag) {
  			case TAG_TITLE:
  				result = this.title;
  				break;
  			case TAG_AUTHORS:
  				result = this.author;
  				break;
  			case TAG_SERIES:
  				result = this.series;
  				break;
  			case TAG_GENRES:
  				result = this.genres;
  				break;
  			case TAG_IS_FAVORITE:
  				result = this.isFavorite;
  				break;  				
  			case TAG_ISBN:
  				result = this.isbn;
  				break;
  			case TAG_PUBLISHER:
  				result = this.publisher; 
  				break;
  			case TAG_PUBLISH_YEAR:
  				result = this.publisherYear; 
  				break;
  			case TAG_MIME_TYPE:
  				result = this.mimeType; 
  				break;
  			case TAG_ANNOTATION:
  				result = this.annotation;    				  				
  				break;
  			case TAG_RATING:
  				result = this.rating;
  				break;
  			case TAG_COMPLEAT:
  				result = this.complete;
  				break;
  			case TAG_TIME_OPENED:
  				result = this.timeOpened;
  				break;
  			case TAG_ERRORS:
  				result = this.errorCount;
  				break;  				  				
  			default:
  				break;
  		}	
  		return result;
	}
  
	public String getPublisher() { 
	  	return publisher;	  		
	}
  
	public boolean isFavorite() { 
	  	return isFavorite;
	}
  
	public long getId() {
		return this.id;
	}
  
 	/**
 	 * A null title is reported as an empty string, as getAuthor does; the other string getters can
 	 * return null.
 	 */
 	public String getTitle() {
		return title == null ? "" : title;
	}
  
	public void setTitle(String title) {
		this.title = title;
	}
  
	public String getAuthor() {
		return author == null ? "" : author;
	}
  
	public void setAuthor(String author) {
		this.author = author;
	}
  
	public String getMimeType() {
		return this.mimeType;
	}
  
	public void setPaths(String[] paths) {
		this.paths = paths;
	}
  
	public String[] getPaths() {
		return this.paths;
	}
  
	public int getErrorCount() {
		return this.errorCount;
	}
  
	public String getAnnotation() {
		return annotation;
	}
  
	public String getGenres() {
		return genres;
	}
  
	public float getComplete() {
		return complete;
	}
  
	public String getISBN() {
		return isbn;
	}
  
	public String getPublishYear() {
		return publisherYear;
	}
  
	public float getRating() {
		return rating;
	}
  
	public String getSeries() {
		return series;
	}
  
	public long getTimeAdded() {
		return timeAdded;
	}
  
	public long getTimeOpened() {
		return timeOpened;
	}
  
	private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Upper-case hex of the hash, two characters per byte, or null when no hash is set.
	 */
	public String getHash() {
		return hash != null ? bytesToHex(hash) : null;
	}
  
	public byte[] getHashBytes() {
		return this.hash;
	}
  
	/**
	 * Linear search that returns the value for the first matching key, or null when key is null,
	 * no tags are held or the key is absent.
	 */
	public String getRealTag(String key) {
		String value = null;
		if (key == null || realTagKeys == null || realTagValues == null)
			return value;
		for (int idx = 0; idx < realTagKeys.length; idx++) {
			if (key.equals(realTagKeys[idx])) {
				value = realTagValues[idx];
				break;
			}
		}
		return value;
	}
  
	@Override
	public int hashCode() {
		// Keeps only the low 32 bits of the id; ids that differ only above bit 31 share a hash
		// code but still compare unequal in equals.
		return (int)id;
	}
  
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof BookT))
			return false;
		BookT other = (BookT)obj;
		if (id != other.id)
			return false;
		return true;
	}
  
	@Override
	public String toString() {
  		StringBuilder builder = new StringBuilder();
  		builder.append("BookT[");
  		builder.append("id=").append(id)
  		.append(",title=").append(title)
  		.append(",author=").append(author)
  		.append(",mimeType=").append(mimeType)
  		.append(",paths=");
  		if (paths != null) {
  			// False before the first path, so the ", " separator goes only between paths.
  			boolean firstSign = false;
  			for (String path : paths) {
  				if (firstSign)
  					builder.append(", ");
  				builder.append(path);
  				firstSign = true;
  			}
  		} else {
  			builder.append("null");
  		}
  		builder.append("]");
  		return builder.toString();
  	}
  
  	private String bytesToHex(byte[] bytes) {
  		char[] hexChars = new char[bytes.length * 2];
  		for (int j = 0; j < bytes.length; j++) {
  			// Masking undoes sign extension: byte 0xAF is -81 as a Java byte but 175 here, giving
  			// hexArray[10]='A' and hexArray[15]='F', so "AF".
  			int v = bytes[j] & 0xFF;
  			hexChars[j * 2] = hexArray[v >>> 4]; 
  			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
  		}
  		return new String(hexChars);
  	}
}
