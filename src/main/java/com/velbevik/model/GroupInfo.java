/*
 * Stores and reads back the single group-info record kept in ZGROUPINFO. saveFromJson writes the
 * first object of a server JSON array as a row, with the raw JSON kept in ZDATA, and deletes the
 * cached logo file, optionally downloading it again. loadCurrent reads the record first without a
 * user filter and then filtered by the user account's rating value. queryGroup maps the selected
 * columns onto fields and parses ZDATA for the contacts object, the corporate and office ids and
 * the remote group id. Failures are logged and give a null result.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.AppPaths;
import com.velbevik.sync.FileDownloader;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

public final class GroupInfo {

	public int groupId;
	public int remoteGroupId;
	public String name;
	public String phone;
	public String email;
	public String website;
	public String description;
	public String facebookPage;
	public String twitterPage;
	public String pictureBig;
	public String country;
	public String corporateId;
	public String officeId;
	public JSONObject groupContacts;
	public String zip;
	public int shareId;
	public String address1;
	public String address2;
	public String city;
    public boolean hasReviewActivities;
    public String forwardEmail;



    public GroupInfo() {
    }

	private GroupInfo(int groupId) {
		this.groupId = groupId;
	}
	
	/**
	 * May return null when neither lookup finds a row or both throw.
	 */
	public static GroupInfo loadCurrent(DatabaseManager db)
	{
		// An idUser of -1 is not positive, so queryGroup adds no user filter on this first try.
		GroupInfo gi = queryGroup(-1, db);
		if(gi == null)
		{
			int idUser = AppPreferences.getInstance(db.context).getUserAccount(db.context).rating;
			gi = queryGroup(idUser, db);
		}
		
		return gi;
	}
	
	/**
	 * Rows tied to a voyage pass only if that voyage has zismain=1, and the ordering puts rows
	 * with no positive ZVOYAGE first. Only the first row is read, so a row without a voyage wins
	 * over a voyage row. The user filter is appended only when idUser is positive.
	 */
	private static GroupInfo queryGroup(int idUser, DatabaseManager db)
	{
		GroupInfo gi = null;
		Cursor curGI = null;
		try
		{
			String sql = "SELECT ZGROUPINFO.z_pk, ZGROUPINFO.ZNAME, ZGROUPINFO.zphone, ZGROUPINFO.zemail, "
					+ "ZGROUPINFO.zwebsite, ZGROUPINFO.zdescription, ZGROUPINFO.zfb_page, ZGROUPINFO.zpicture_big, ZGROUPINFO.zpicture_big_x2, "
					+ "ZGROUPINFO.zidshare, ZGROUPINFO.zaddress1, ZGROUPINFO.ztwpage, ZGROUPINFO.zaddress2, "
					+ "ZGROUPINFO.zcity, ZGROUPINFO.zcountry, ZGROUPINFO.zzip , ZGROUPINFO.zforward_email , ZGROUPINFO.ZHAS_REVIEW_ACTIVITIES " +
					", ZGROUPINFO.ZDATA " +" FROM ZGROUPINFO "
					+ "LEFT JOIN ZVOYAGE ON ZVOYAGE.zidmtrip=zgroupinfo.ZVOYAGE "
					+ "left join zguide on zguide.zguidetype='app' "
					+ " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
					+ " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
					+ " left join ZLANGUAGE LANGUAGE on "
					+ "case when "
					+ " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul "
					+ "WHERE "
					+ " ul.ZUSERLANGUAGE = 1 "
					+ " AND ul. zcode =="
					+ " ( "
					+ " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
					+ " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
					+ " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode"
					+ " ) "
					+ "LIMIT 1 "
					+ " ) ==1 "
					+ " then LANGUAGE.ZUSERLANGUAGE =1 "
					+ " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP"
					+ " end "
					+ " WHERE  "
					+ "case when zgroupinfo.ZVOYAGE>0"
					+ " then  "
					+ "zvoyage.zismain=1 else 1==1 end "
					+ (idUser > 0 ? " AND ZGROUPINFO.ZUSER = " + idUser : "")
					+ " order by case when zgroupinfo.ZVOYAGE>0 then 1 else 0 end asc ";
			curGI = db.rawQuery(sql, null);
			if (curGI != null && curGI.moveToFirst())
			{
				// z_pk becomes the local groupId.
				gi = new GroupInfo(curGI.getInt(0));
				
				// nullToEmpty keeps these string fields non-null after a load, while the fields
				// taken from ZDATA are left unset when ZDATA is empty.
				gi.name = StringUtils.nullToEmpty(curGI.getString(1));
				gi.phone = StringUtils.nullToEmpty(curGI.getString(2));
				gi.email = StringUtils.nullToEmpty(curGI.getString(3));
				gi.website = StringUtils.nullToEmpty(curGI.getString(4));
				gi.description = StringUtils.nullToEmpty(curGI.getString(5));
				gi.facebookPage = StringUtils.nullToEmpty(curGI.getString(6));
				gi.pictureBig = StringUtils.nullToEmpty(curGI.getString(7));
				gi.shareId = curGI.getInt(9);
				gi.address1 = StringUtils.nullToEmpty(curGI.getString(10));
				gi.twitterPage = StringUtils.nullToEmpty(curGI.getString(11));
				gi.address2 = StringUtils.nullToEmpty(curGI.getString(12));
				gi.city = StringUtils.nullToEmpty(curGI.getString(13));
				gi.country = StringUtils.nullToEmpty(curGI.getString(14));
				gi.zip = StringUtils.nullToEmpty(curGI.getString(15));
				gi.forwardEmail = StringUtils.nullToEmpty(curGI.getString(16));
				// saveFromJson stores this flag as 1 or 0.
				gi.hasReviewActivities = curGI.getInt(17) == 1;

                // ZDATA holds the whole JSON object saved by saveFromJson. Missing keys give ""
                // from optString, 0 from optInt and null from optJSONObject. Unparseable JSON
                // throws, and the catch then discards the entire record.
                String data = curGI.getString(18);
                if(!StringUtils.isEmpty(data)) {
                    JSONObject jo = new JSONObject(data);
                    gi.groupContacts = jo.optJSONObject("group_contacts");
					gi.corporateId = jo.optString("corporate_id");
					gi.officeId = jo.optString("office_id");
                    gi.remoteGroupId = jo.optInt("group_id");
                }
			}
		} catch (Throwable e) {
			AppUtils.logError(e, false);
			// Reset so that a partly filled object is never returned after an error.
			gi = null;
		} finally {
			AppUtils.closeQuietly(curGI);
		}
		return gi;
	}

	/**
	 * Only element 0 of the array is used; a null or empty array writes nothing.
	 */
	public static void saveFromJson(DatabaseManager database, JSONArray result, String userAccountId, int voyageId, boolean useDownload) {
		if (result != null)
		{
			try
			{
				int count = result.length();

				// The tablet flag selects the x2 picture variants below.
				boolean isTablet = AppPreferences.getInstance(database.context).isTabletDevice();

				ContentValues groupInfoValues = new ContentValues();

				if (count > 0)
				{
					try
					{
						JSONObject l_conf = result.optJSONObject(0);
						groupInfoValues.clear();
						groupInfoValues.put("ZDATA", l_conf.toString());
						groupInfoValues.put("ZVOYAGE", voyageId);
						// The account id string is stored in ZUSER, which queryGroup's user filter
						// compares with an int.
						groupInfoValues.put("ZUSER", userAccountId);
						groupInfoValues.put("zaddress1", l_conf.optString("address1"));
						groupInfoValues.put("zaddress2", l_conf.optString("address2"));
						// The "id" value is saved as text in zidshare and read back with getInt as
						// shareId.
						groupInfoValues.put("zidshare", l_conf.optString("id"));
						groupInfoValues.put("zcity", l_conf.optString("city"));
						groupInfoValues.put("zcountry", l_conf.optString("country"));
						groupInfoValues.put("zdescription", l_conf.optString("description"));
						groupInfoValues.put("zemail", l_conf.optString("email"));
						groupInfoValues.put("zfb_page", l_conf.optString("fb_page"));
						groupInfoValues.put("zname", l_conf.optString("name"));
						groupInfoValues.put("zphone", l_conf.optString("phone"));
						groupInfoValues.put("ztwpage", l_conf.optString("tw_page"));

                        groupInfoValues.put("ZHAS_REVIEW_ACTIVITIES", l_conf.optBoolean("can_review_activities") ? 1 : 0);

                        // An absent or empty language code is stored as "en".
                        String l_languagecode = l_conf.optString("language_code");
						if(!StringUtils.isEmpty(l_languagecode)) {
                            groupInfoValues.put("zlanguage", l_languagecode);
                        } else groupInfoValues.put("zlanguage", "en");


						// On a tablet the x2 URL is used only when it is non-empty. For example,
						// with isTablet true and picture_app_x2 "", picture_app is stored.
						groupInfoValues.put("zpicture_app", (isTablet && !StringUtils.isEmpty(l_conf.optString("picture_app_x2"))) ? l_conf.optString("picture_app_x2") : l_conf.optString("picture_app"));


                        // The same choice is made here by picking the key name. The chosen URL is
                        // also the source of the logo download.
                        String pictureBigUrl = l_conf.optString(isTablet && !StringUtils.isEmpty(l_conf.optString("picture_big_x2")) ? "picture_big_x2" : "picture_big");
                        groupInfoValues.put("zpicture_big", pictureBigUrl);
						groupInfoValues.put("zwebsite", l_conf.optString("website"));
						groupInfoValues.put("zforward_email", l_conf.optString("forward_email"));
						groupInfoValues.put("zzip", l_conf.optString("zip"));
						database.insert("ZGROUPINFO", groupInfoValues);

                        // Drop the cached logo and download it again if requested

						String logoFileName = "picture_app_logo_img_" + l_conf.getString("id") + ".png";
						// A name containing '/' or the platform separator skips both the delete
						// and the download, so the path stays inside the graphics directory.
						boolean isPlainFileName = logoFileName.indexOf('/') < 0 && logoFileName.indexOf(File.separatorChar) < 0;
						if(!StringUtils.isEmpty(pictureBigUrl) && isPlainFileName) {
                            String local_filename = AppPaths.getInstance(database.context).getGraphicsDir() + "/" + logoFileName;
                            File file = new File(local_filename); // initialize File object and passing path as argument
                            // The old file is deleted even when useDownload is false, so no cached
                            // logo exists until it is downloaded again.
                            if (file.exists()) {
                                file.delete();
                            }
                            if(useDownload){
                                FileDownloader.download(pictureBigUrl, local_filename, database.context);
                            }

                        }

					} catch (Exception e) {
						AppUtils.logError(e, false);
					}

				}

			} catch (Throwable e) {
				// The outer catch covers failures before the insert, such as the preference
				// lookup.
				AppUtils.logError(e, false);
			}
		}

	}
	
}
