/*
 * Immutable width and height of a book cover. It can be passed between processes, parsed from and
 * written to a short text form, and ordered by area.
 */
package com.cyvevo.books.dataholder;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CoverSizes implements Comparable<CoverSizes>, Parcelable {
    public final int h;
    public final int w;

    public CoverSizes(int width, int height) {
        h = height;
        w = width;
    }

    /**
     * Reads height then width, the same order writeToParcel writes them; changing one side without
     * the other swaps the dimensions.
     */
    private CoverSizes(Parcel in) {
        h = in.readInt();
        w = in.readInt();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(h);
        dest.writeInt(w);
    }

    public boolean hasProblem() {
        return (h <= 0 || w <= 0);
    }

    @Override
    public String toString() {
        return "cover sizes width=" + w + " height=" + h;
    }

    /**
     * Produces width-height, for example 600-800, which fromString reads back because '-' is a
     * single non-digit.
     */
    public String toPartUriString() {
        String res = Integer.toString(w) + "-" + Integer.toString(h);
        return res;
    }


    // "<width><one non-digit separator><height>"
    private static Pattern sCoverSizesStringPattern = Pattern.compile("^(\\d+)\\D{1}(\\d+)$");    
    
    /**
     * The whole string must be digits, exactly one non-digit, then digits. So 600x800 gives width
     * 600 and height 800, while 600xx800 or -600x800 gives null. A digit run too large for int
     * makes parseInt throw NumberFormatException.
     */
    public static CoverSizes fromString(String str) {
        Matcher m = sCoverSizesStringPattern.matcher(str);
        if (m.find()) {
            String w = m.group(1);
            String h = m.group(2);
            return new CoverSizes(Integer.parseInt(w), Integer.parseInt(h));
        }
        return null;
    }
    
    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + h;
		result = prime * result + w;
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CoverSizes)) {
			return false;
		}
		CoverSizes other = (CoverSizes) obj;
		if (this.h != other.h) {
			return false;
		} else if (this.w != other.w) {
			return false;
		}
		return true;
	}


	// compares by area
	@Override
    public int compareTo(CoverSizes obj) {
        // Equal areas compare as 0 even for different shapes, so 200x600 and 300x400 sort as equal
        // although equals returns false.
        if (this == obj)
            return 0;
        long mysq = h * w;
        long objsq = obj.w * obj.h;
        return Long.valueOf(mysq).compareTo(objsq);
    }

    public static final Parcelable.Creator<CoverSizes> CREATOR = new Parcelable.Creator<CoverSizes>() {
        public CoverSizes createFromParcel(Parcel in) {
            return new CoverSizes(in);
        }

        public CoverSizes[] newArray(int size) {
            return new CoverSizes[size];
        }
    };

}
