/*
 * Reads a contributor's name, role and role_onix code from a JSON object. All three are required:
 * a missing one makes getString throw JSONException, which fails the whole parse, including any
 * list being read.
 */
package com.cyvevo.bookland.network.parser;

import com.cyvevo.bookland.models.Contributor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParserContributor extends BaseJSONParser<Contributor> {

	private static final String NAME = "name";
	private static final String ROLE = "role";
	private static final String ROLE_ONIX = "role_onix";


	@Override
	protected Contributor createFromJson(JSONObject object) throws JSONException {
		Contributor contributor = new Contributor();
	
		contributor.setName(object.getString(NAME));
		contributor.setRole(object.getString(ROLE));
		contributor.setRoleOnix(object.getString(ROLE_ONIX));
		
		return contributor;
	}

	@Override
	protected JSONObject convertToJson(Contributor object) throws JSONException {
		throw new UnsupportedOperationException();
	}

}
