/*
 * Widget reference, tagged "wref", that points by id to another widget and must name one in JSON.
 * create returns a copy of that widget with this reference's overrides applied, or null when no
 * target is set.
 */
package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonIdentityReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("wref")
public class IWidgetRef extends IWidget
{
	// @formatter:off
	@JsonIgnore public IWidget create() { return (ref == null) ? null : ref.copyFrom(this); }

	@JsonIdentityReference(alwaysAsId = true) @JsonProperty(required = true) public IWidget ref;
	// @formatter:on
}
