/*
 * Describes one filter: its type, an optional color used when multiplying, and an optional filter
 * chained through after, which FilterFactory applies before this one. Filters are identified by
 * @name within their own scope.
 */
package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIdentityReference;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

@JsonIdentityInfo(generator=ObjectIdGenerators.PropertyGenerator.class, property="@name", scope=FilterInfo.class)
public class FilterInfo
{
	@JsonProperty("@name")
	public  String             name;

	public FilterType type;

	@JsonIdentityReference
	@JsonInclude(JsonInclude.Include.NON_EMPTY  )
	public ColorInfo color;

	@JsonInclude(JsonInclude.Include.NON_NULL  )
	public FilterInfo after;

	/**
	 * The name is interned so FilterFactory's cache can match names by reference.
	 */
	@JsonSetter("@name")
	public void setName(String name)
		{ this.name = name != null ? name.intern() : name; }
}
