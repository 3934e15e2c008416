package com.cyvevo.bookland.models;

/**
 * The status the server answers with when a call fails, e.g. "error" with its description.
 */
public class ResponseStatus {

	private String status;
	private String description;
	private String statusText;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getStatusText() {
		return statusText;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	@Override
	public String toString() {
		return "ResponseStatus [status=" + status + ", description=" + description + ", statusText=" + statusText + "]";
	}
}
