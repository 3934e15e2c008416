/*
 * Jackson-mapped configuration for a fragment-type top object, tagged "fragment", adding nothing
 * to ITopObjectCfg and serving as the base of IDialogCfg.
 */
package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeInfo(
	use            = JsonTypeInfo.Id.NAME,
	include        = JsonTypeInfo.As.PROPERTY,
	defaultImpl    = IFragmentCfg.class)
@JsonTypeName("fragment")
public class IFragmentCfg extends ITopObjectCfg
{
	public IFragmentCfg() {
	}
	public IFragmentCfg(String name) {
		super(name);
	}
}
