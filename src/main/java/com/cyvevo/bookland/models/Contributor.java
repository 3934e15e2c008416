/*
 * A contributor that Gson parses from JSON and that is passed between components as a Parcelable.
 * Its three strings are written and read back in the same order.
 */
package com.cyvevo.bookland.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * An author, translator or other contributor of a book, with its role as text and as ONIX code.
 */
public class Contributor implements Parcelable {

	@SerializedName("name")
	private String name;
	@SerializedName("role")
	private String role;
	@SerializedName("role_onix")
	private String roleOnix;

	public Contributor() {

	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getRoleOnix() {
		return roleOnix;
	}

	public void setRoleOnix(String roleOnix) {
		this.roleOnix = roleOnix;
	}

	@Override
	public String toString() {
		// roleOnix is left out of this text.
		return "Contributor [name=" + name + ", role=" + role + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel pa, int flags) {
		// The order here must match the Parcel constructor: name, role, then roleOnix. Any of them
		// may be null.
		pa.writeString(name);
		pa.writeString(role);
		pa.writeString(roleOnix);
	}

	private Contributor(final Parcel pa) {
		name = pa.readString();
		role = pa.readString();
		roleOnix = pa.readString();
	}

	public static final Parcelable.Creator<Contributor> CREATOR = new Parcelable.Creator<Contributor>() {

		@Override
		public Contributor createFromParcel(Parcel source) {
			return new Contributor(source);
		}

		@Override
		public Contributor[] newArray(int size) {
			return new Contributor[size];
		}
	};
}
