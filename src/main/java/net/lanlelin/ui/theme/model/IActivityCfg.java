/*
 * Jackson-mapped configuration for an activity-type top object, tagged "activity", which adds an
 * optional action-bar description to the ITopObjectCfg tree node.
 */
package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeInfo(
	use            = JsonTypeInfo.Id.NAME,
	include        = JsonTypeInfo.As.PROPERTY,
	defaultImpl    = IActivityCfg.class)
@JsonTypeName("activity")
public class IActivityCfg extends ITopObjectCfg
{
	public IActivityCfg() {
	}

	public IActivityCfg(String name) {
		super(name);
	}

	/**
	 * Left out of the written JSON while null, so activities without an action bar carry no such
	 * key.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty("action-bar")
	public IActionBar action_bar;
}
