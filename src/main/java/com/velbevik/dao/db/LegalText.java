/*
 * Holds one legal text given by its caller and binds it as a ZLEGAL row keyed by language, with
 * the text type as ZMODELTYPE and the guide id as ZMODELID.
 */
package com.velbevik.dao.db;

import com.velbevik.dao.GuideDao;
import com.velbevik.dao.db.model.DbEntity;
import com.velbevik.dao.sqlite.BatchStatement;

/**
 * A legal text of a guide's client (privacy policy, terms and conditions) in one language, a row
 * of ZLEGAL; a second one for the same guide, type and language replaces the first.
 */
public final class LegalText extends DbEntity {

	private final int guideId;

	private final String language;

	private final String type;

	private final String text;

	public LegalText(int guideId, String language, String type, String text) {
		this.guideId = guideId;
		this.language = language;
		this.type = type;
		this.text = text;
	}

	@Override
	public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
		stmt.bind(1, language);
		stmt.bind(2, type);
		stmt.bind(3, guideId);
		// ZLINK never receives null: a null text is bound there as an empty string, while ZDATA
		// gets the text as it is, null included.
		stmt.bind(4, text == null ? "" : text);
		stmt.bind(5, text);
	}

	@Override
	public final String insertSql() {
		return "insert or replace into ZLEGAL ( ZLANGUAGE,ZMODELTYPE,ZMODELID,ZLINK,ZDATA) VALUES (?,?,?,?,?)";
	}
}
