package com.velbevik.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;

import com.velbevik.dao.sqlite.SqliteDatabase;
import com.velbevik.handler.AppPaths;
import com.velbevik.model.ContactInfo;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.SavedItemsActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Single access point for the app database (the code also named it Database, GuideDatabase,
 * DatabaseHelper and DatabaseHelper2). Instances made with the two-argument constructor are
 * separate and are not held in the shared field.
 */
public final class DatabaseManager {
    private static DatabaseManager instance;
    private SQLiteOpenHelper dbHelper;

    /** The application context. */
    public final Context context;

    /** The same context, under the name some callers read. */
    public final Context master;

    /** The file name of the database. */
    public final String name;

    /**
     * Builds the shared instance lazily on first call. Later calls return the same object,
     * whatever context they pass.
     */
    public static synchronized DatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseManager(context);
        }
        return instance;
    }

    /** The shared instance, as getInstance. */
    public static DatabaseManager getDatabase(Context context) {
        return getInstance(context);
    }

    /** The shared instance, as getInstance. */
    public static DatabaseManager getHelper(Context context) {
        return getInstance(context);
    }

    /** The shared instance, as getInstance. */
    public static DatabaseManager getDatabaseHelper(Context context) {
        return getInstance(context);
    }

    /**
     * Opens the app database under the name from AppPaths at schema version 57. The application
     * context is used so the helper does not hold on to the caller's activity.
     */
    private DatabaseManager(final Context context) {
        this.context = context.getApplicationContext();
        this.master = this.context;
        this.name = AppPaths.getDbName(context);
        // Raising 57 is what makes onUpgrade run. A new "oldVersion <= N" block only runs on
        // devices whose stored version is below the number given here.
        dbHelper = new SQLiteOpenHelper(this.context, name,
                null, 57) {
            
            // A new database file gets the whole schema at once: the tables of the guide
            // database, then their indexes. The upgrade steps below are for older files only.
            @Override public final void onCreate(SQLiteDatabase database) {
                for (String table : SqliteDatabase.TABLES) {
                    database.execSQL(table);
                }
                for (String script : SqliteDatabase.INDEXES) {
                    execSafely(script, database);
                }
            }
            
            // The blocks are cumulative and run in ascending order. A database at version N runs
            // every block whose threshold is N or higher, so a device at version 9 runs all of
            // them. Each statement goes through execSafely, so one that fails, such as adding a
            // column that already exists, is logged and the upgrade carries on.
            @Override public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
                // Set by any block whose change needs the stored data refreshed. It is acted on
                // once, after all blocks have run.
                boolean dataUpdated = false;
                
                // Adds the review columns and the ZUSERREVIEW table, then its indexes. The table
                // must exist before the indexes are created.
                if(oldVersion <= 9){
                    execSafely(" ALTER TABLE ZPOI ADD COLUMN ZREVIEWABLE INTEGER ", database);
                	execSafely(" ALTER TABLE ZGROUPINFO ADD COLUMN ZHAS_REVIEW_ACTIVITIES INTEGER ", database);
                	execSafely(" ALTER TABLE ZUSERRATING ADD COLUMN ZPOIIDSHARE INTEGER ", database);
                	// The ON CONFLICT REPLACE constraints make an insert that matches an existing
                	// key tuple delete the old row and keep the new one.
                	execSafely("CREATE TABLE IF NOT EXISTS ZUSERREVIEW ( Z_PK INTEGER PRIMARY KEY, ZIDMTRIP INTEGER UNIQUE , "+ "  ZALREADYSUGGESTED INTEGER not null default 0, ZIDSHARE INTEGER UNIQUE, ZUSERID INTEGER, ZPOI INTEGER, ZPOIIDSHARE INTEGER, ZPOIIDLOCAL INTEGER, ZCREATEDAT TIMESTAMP, " +
                			"  ZRATING FLOAT, ZSHAREDAT TIMESTAMP, ZUPDATEDAT TIMESTAMP, ZIDLOCAL VARCHAR, ZLANGUAGE VARCHAR, ZNAME VARCHAR, ZTEXT VARCHAR , ZVOYAGEID INTEGER , "+
                			"UNIQUE(ZUSERID,ZVOYAGEID,ZPOI,ZIDMTRIP) ON CONFLICT REPLACE, "+
                			"UNIQUE(ZUSERID,ZVOYAGEID,ZPOIIDSHARE,ZIDMTRIP) ON CONFLICT REPLACE, "+
                			"UNIQUE(ZUSERID,ZVOYAGEID,ZPOIIDLOCAL,ZIDMTRIP) ON CONFLICT REPLACE )  ", database);
                	execSafely(" CREATE INDEX IF NOT EXISTS   ZUSERREVIEW_ZUSERID_ZVOYAGEID_ZPOIIDSHARE_INDEX  ON  ZUSERREVIEW (ZUSERID,ZVOYAGEID,ZPOIIDSHARE); "+
              		    " CREATE INDEX IF NOT EXISTS   ZUSERREVIEW_ZUSERID_INDEX  ON  ZUSERREVIEW (ZUSERID); "+
                 		" CREATE INDEX IF NOT EXISTS   ZUSERREVIEW_ZPOIIDSHARE_INDEX  ON  ZUSERREVIEW (ZPOIIDSHARE); "+
                 		" CREATE INDEX IF NOT EXISTS   ZUSERREVIEW_ZPOIIDLOCAL_INDEX  ON  ZUSERREVIEW (ZPOIIDLOCAL); "+
                 		" CREATE INDEX IF NOT EXISTS   ZUSERREVIEW_ZPOI_ZLANGUAGE_INDEX  ON ZUSERREVIEW (ZLANGUAGE); "+
                 		" CREATE INDEX IF NOT EXISTS  ZUSERREVIEW_ZNAME_ZLANGUAGE_INDEX  ON ZUSERREVIEW (ZLANGUAGE,ZNAME); "+
                 		" CREATE INDEX IF NOT EXISTS  ZUSERREVIEW_ZPOI_ZNAME_ZLANGUAGE_INDEX  ON ZUSERREVIEW (ZPOI,ZNAME,ZLANGUAGE); "
             		    ,database);
                	execSafely("CREATE INDEX IF NOT EXISTS index_poi_subject_active_hidden_featured  ON ZPOI (zsubject,ZISACTIVE,ZHIDDEN,ZFEATURED,ZNAME,ZCATEGORY); "+
          		     "CREATE INDEX IF NOT EXISTS  ZPOI_ZCATEGORY_INDEX ON ZPOI (ZCATEGORY); "+
                     "CREATE INDEX IF NOT EXISTS  ZPOI_ZBOOKINGID_INDEX ON ZPOI (ZBOOKINGID); "+
                     "CREATE INDEX IF NOT EXISTS  ZPOI_ZCITY_INDEX ON ZPOI (ZCITY); "+
                     "CREATE INDEX IF NOT EXISTS  ZPOI_ZSUBJECT_INDEX ON ZPOI (ZSUBJECT); "+
                     "CREATE INDEX IF NOT EXISTS  ZPOI_ZFEATURED_INDEX ON ZPOI (ZFEATURED); "+
                     "CREATE INDEX IF NOT EXISTS  ZPOI_ZPICTURE_INDEX ON ZPOI (ZPICTURE); "+
                     "CREATE INDEX IF NOT EXISTS  ZPOI_ZFAVORITE_INDEX ON ZPOI (ZFAVORITE); "+
                     "CREATE INDEX IF NOT EXISTS  ZPOI_ZCITYAREA_INDEX ON ZPOI (ZCITYAREA); "+
                     "CREATE INDEX IF NOT EXISTS  ZPOI_ZGEOFENCE_POSITION_INDEX ON ZPOI (ZGEOFENCE_POSITION); "+
                     "CREATE INDEX IF NOT EXISTS  ZPOI_ZISACTIVE_INDEX ON ZPOI (ZISACTIVE); "+
                     "CREATE INDEX IF NOT EXISTS  ZPOI_ZISACTIVE_INDEX ON ZPOI (ZISACTIVE); "+
                     "CREATE INDEX IF NOT EXISTS  ZPOI_ZHIDDEN_INDEX ON ZPOI (ZHIDDEN); "+
                     "CREATE INDEX IF NOT EXISTS  ZPOI_ZIDSHARE_INDEX ON ZPOI (ZIDSHARE);"+
                     "CREATE INDEX IF NOT EXISTS  ZPOI_ZIDLOCAL_INDEX ON ZPOI (ZIDLOCAL);"+
                     "CREATE INDEX IF NOT EXISTS  ZPOI_ZIDMTRIP_INDEX ON ZPOI (ZIDMTRIP);"+
                     "CREATE INDEX IF NOT EXISTS  ZPOI_ZNAME_NFD_INDEX ON ZPOI (ZNAME_NFD);"+
                     "CREATE INDEX IF NOT EXISTS  ZPOI_ZNAME_INDEX ON ZPOI (ZNAME);"+
                     "CREATE INDEX IF NOT EXISTS  ZPOI_zcity_zsubject_ZGEOFENCE_POSITION_zisactive_ZHIDDEN_INDEX ON ZPOI (zcity,zsubject,ZGEOFENCE_POSITION,zisactive,ZHIDDEN); "+
                     "CREATE INDEX IF NOT EXISTS  ZPOI_ZPOPULARITYRANK_INDEX ON ZPOI (ZPOPULARITYRANK); "+
                     "CREATE INDEX IF NOT EXISTS  ZPOI_ZCITY_ZSUBJECT_ZIDMTRIP_INDEX ON ZPOI (ZCITY,ZSUBJECT,ZIDMTRIP); "+
                     "CREATE INDEX IF NOT EXISTS  ZPOI_ZCITY_ZSUBJECT_INDEX ON ZPOI (ZCITY,ZSUBJECT); "+
                     "CREATE INDEX IF NOT EXISTS  ZPOI_zsubject_ZISACTIVE_ZHIDDEN_ZFEATURED_ZPOPULARITYRANK_INDEX ON ZPOI ( zsubject,ZISACTIVE,ZHIDDEN,ZFEATURED,ZPOPULARITYRANK ); "+
                     "CREATE INDEX IF NOT EXISTS  ZPOI_ZFAVORITE_ZSUBJECT_ISACTIVE_ZHIDDEN_INDEX ON ZPOI (zfavorite,zsubject,ZISACTIVE,ZHIDDEN );   "+
                     "CREATE INDEX IF NOT EXISTS  ZPOI_ZSUBJECT_ZISACTIVE_ZCITY_INDEX ON ZPOI ( zsubject,ZISACTIVE,zcity ); "+
                     "CREATE INDEX IF NOT EXISTS  ZPOI_ZSUBJECT_ZISACTIVE_ZCITY_INDEX11 ON ZPOI ( zcity,ZISACTIVE,ZHIDDEN ,zidmtrip); "+
                     "CREATE INDEX IF NOT EXISTS  ZPOI_ZSUBJECT_ZISACTIVE_ZCITY_INDEX21 ON ZPOI ( zcity,ZISACTIVE,ZHIDDEN ,zidshare); "+
                     "CREATE INDEX IF NOT EXISTS  ZPOI_ZSUBJECT_ZISACTIVE_ZCITY_INDEX31 ON ZPOI ( zcity,ZISACTIVE,ZHIDDEN ,zidlocal); "+
                     "CREATE INDEX IF NOT EXISTS  ZPOI_ZIDMTRIP_ZIDLOCAL_ZIDLOCAL ON ZPOI ( ZIDMTRIP,zidlocal ,zidlocal); "+
                     "CREATE INDEX IF NOT EXISTS  ZPOI_ZREVIEWABLE ON ZPOI ( ZREVIEWABLE); ",database);
                	execSafely(" CREATE INDEX IF NOT EXISTS index_group_Info ON ZGROUPINFO (zidshare,zlanguage); "+
             		           " CREATE INDEX IF NOT EXISTS ZGROUPINFO_ZHAS_REVIEW_ACTIVITIES_INDEX ON ZGROUPINFO (ZHAS_REVIEW_ACTIVITIES); "
                    		   ,database);
                	dataUpdated = true;
                }
                
                // This matches only version 11 exactly. Versions 10 and 11 run no schema step of
                // their own.
                if (oldVersion == 11) dataUpdated = true;
                
                if(oldVersion <= 12){
                	execSafely(" ALTER TABLE ZDESTINATIONS ADD COLUMN ZSHOWINDESTINATION INTEGER DEFAULT 1 ",database);
                	dataUpdated = true;
                }
                
                if(oldVersion <= 13){
                	// Removes the translations of the two model types so they are loaded again.
                	execSafely(" delete from ZTRANSLATION where ZMODELTYPE='expense_categories' or ZMODELTYPE='payment_modes' ",database);
                	dataUpdated = true;
                }
                
                if(oldVersion <= 14){
                	execSafely(" ALTER TABLE ZDESTINATIONS ADD COLUMN ZTRIPLOCAL VARCHAR ",database);
                }
                
                if(oldVersion <= 15){
                	execSafely(" ALTER TABLE ZVISIT ADD COLUMN ZBOOKING_URL VARCHAR ",database);
                	execSafely(" ALTER TABLE ZVISIT ADD COLUMN ZISOPTIONEL INTEGER ",database); 
                	dataUpdated = true;
                }
               
            	if(oldVersion <= 16){
                	execSafely(" ALTER TABLE ZDESTINATIONS ADD COLUMN ZISACCOMMODATION INTEGER DEFAULT 0 ",database);
                	dataUpdated = true;
                }

            	if(oldVersion <= 21){
            		// Clears the download records so the matching files count as not yet
            		// downloaded. Only language-specific rows for 'cities' are kept.
            		execSafely(" delete from ZDATADOWNLOAD where ( ifnull(ZLANGUAGE,'')!='' and zfile !='cities') or zfile = 'articles' or zfile = 'main'  or zfile = 'article_category_conf' ",database);
                	
            		// drop translations without share id or normalized name
                	execSafely(" delete from ZTRANSLATION  where ifnull(ZMODELIDSHARE,'')==''  or ifnull(ZNAME_NFD,'')=='' ",database);
                	dataUpdated = true;
                }
                
                if(oldVersion <= 22){
                	// Drops the table before creating it again, so all existing rows are lost. If
                	// the table is absent, the drop fails, the error is logged and the create
                	// still runs.
                	execSafely("  drop table ZACTIVEITEM ",database);
                	execSafely("CREATE TABLE IF NOT EXISTS ZACTIVEITEM ( Z_PK INTEGER PRIMARY KEY UNIQUE , ZIDMTRIP INTEGER , ZVOYAGEID INTEGER ,"+
                			" ZACTIVEITEMNAME VARCHAR ,  ZACTIVEITEMTYPE VARCHAR , ZAFFILIATEID VARCHAR, ZAFFILIATESUBID VARCHAR, "+ 
                			" ZANCILLARYTYPE VARCHAR , ZISACTIVE INTEGER , ZPROVIDERNAME VARCHAR ,ZDATA VARCHAR , UNIQUE(ZIDMTRIP, ZVOYAGEID,ZACTIVEITEMTYPE) ON CONFLICT REPLACE )",database);
                	execSafely(" CREATE INDEX IF NOT EXISTS  ZACTIVEITEM_ZVOYAGEID_INDEX ON ZACTIVEITEM (ZVOYAGEID);"+
       		                   " CREATE INDEX IF NOT EXISTS  ZACTIVEITEM_ZIDMTRIP_INDEX ON ZACTIVEITEM (ZIDMTRIP); "
                        	   ,database);
                	
                	dataUpdated = true;
                }
                
                if(oldVersion <= 25){
                	// As with ZACTIVEITEM, the old rows are discarded and the table is rebuilt
                	// with the new columns and a unique ZIDSHARE.
                	execSafely("  drop table ZTRIPINFO ",database);
                	execSafely("CREATE TABLE IF NOT EXISTS ZTRIPINFO (  ZIDSHARE INTEGER, ZTRIPIDSHARE INTEGER, ZDESC VARCHAR, ZLANGUAGE VARCHAR,"+
                			" ZNAME VARCHAR, ZTHEME VARCHAR , UNIQUE(ZIDSHARE) ON CONFLICT REPLACE ) ",database);
                	execSafely(" CREATE INDEX IF NOT EXISTS  ZTRIPINFO_ZIDSHARE_ZLANGUAGE_INDEX ON ZTRIPINFO (ZIDSHARE,ZLANGUAGE); "+
      		                   " CREATE INDEX IF NOT EXISTS  ZTRIPINFO_ZTRIP_INDEX ON ZTRIPINFO (ZTRIPIDSHARE); "
                       	   ,database);
                	
                  	// Template trips are removed along with the old trip info.
                  	execSafely("delete from ztrip where ztrip.zistemplate=1", database);
                }
                
                if(oldVersion <= 26){
                	execSafely(" ALTER TABLE ZPOI ADD COLUMN ZGEOFENCE_NOTIFIED INTEGER ",database);
                }
                
                
                if(oldVersion <= 27){
                	execSafely(" ALTER TABLE ZVOYAGE ADD COLUMN ZAIRPORT VARCHAR ",database);
                	dataUpdated = true;
                }
                
                if(oldVersion <= 28){
                	execSafely(" delete from ZDATADOWNLOAD where  zfile = 'tag_conf' ",database);
                	execSafely(" delete from ZTRANSLATION where zmodeltype='tag' ",database);
                	dataUpdated = true;
                }
                
                if(oldVersion <= 29){
                	execSafely(" delete from ZDATADOWNLOAD where  zfile = 'subject_conf' ",database);
                	// Empties the categories table together with their download record, so both
                	// are fetched again.
                	execSafely(" delete from ZCATEGORY ",database);
                	dataUpdated = true;
                }  
                
                // This block changes no schema. It exists only to trigger the data refresh.
                if(oldVersion <= 30){
                	dataUpdated = true;
                }  
                
                if(oldVersion <= 31){
                	execSafely(" ALTER TABLE ZVISIT ADD COLUMN ZREMINDER VARCHAR ",database);
                }    
                if(oldVersion <= 34){
                	execSafely(" delete from ZDATADOWNLOAD where  zfile = 'article_category_conf' ",database);
                	execSafely(" delete from ZARTICLECATEGORY ",database);
                }    
              
                
                if(oldVersion <= 36){
                	execSafely(" ALTER TABLE ZPOI ADD COLUMN ZISTRACKING INTEGER ",database);
                	dataUpdated = true;
                }
                
                if(oldVersion <= 37){
                	execSafely(" ALTER TABLE ZGROUPINFO ADD COLUMN ZDATA VARCHAR ",database);
                	dataUpdated = true;
                }
                 
                if(oldVersion <= 39){
                	dataUpdated = true;
                }

                if(oldVersion <= 41){
                	 //delete old review table
                	execSafely("  drop table ZREVIEW ",database);
                	execSafely("CREATE TABLE IF NOT EXISTS ZREVIEW ( Z_PK INTEGER PRIMARY KEY, ZIDMTRIP INTEGER   , "+ "  ZALREADYSUGGESTED INTEGER not null default 0, ZIDSHARE INTEGER, ZUSERID INTEGER, ZPOI INTEGER, ZPOIIDSHARE INTEGER,"+
                			"ZPOIIDLOCAL INTEGER, ZCREATEDAT TIMESTAMP, ZPOSTONFACEBOOKAT TIMESTAMP, ZRATING FLOAT, ZSHAREDAT TIMESTAMP, ZUPDATEDAT TIMESTAMP, ZIDLOCAL VARCHAR,"+ 
                			" ZLANGUAGE VARCHAR, ZNAME VARCHAR, ZTEXT VARCHAR , ZUSERASKTOPOSTONFACEBOOK INTEGER, UNIQUE(ZIDMTRIP,ZPOI,ZPOIIDSHARE,ZPOIIDLOCAL,ZLANGUAGE) ON CONFLICT REPLACE )  ",database);
                	execSafely(" CREATE INDEX IF NOT EXISTS  ZREVIEW_ZIDSHARE_INDEX  ON ZREVIEW (ZIDSHARE); "+
                		       " CREATE INDEX IF NOT EXISTS  ZREVIEW_ZPOI_INDEX  ON ZREVIEW (ZPOI); "+
                			   " CREATE INDEX IF NOT EXISTS  ZREVIEW_ZPOIIDSHARE_INDEX  ON ZREVIEW (ZPOIIDSHARE); "+
                 		       " CREATE INDEX IF NOT EXISTS  ZREVIEW_ZPOIIDLOCAL_INDEX  ON ZREVIEW (ZPOIIDLOCAL); "+
                               " CREATE INDEX IF NOT EXISTS  ZREVIEW_ZPOI_ZLANGUAGE_INDEX  ON ZREVIEW (ZLANGUAGE); "+
                               " CREATE INDEX IF NOT EXISTS  ZREVIEW_ZNAME_ZLANGUAGE_INDEX  ON ZREVIEW (ZNAME); "+
                           	   " CREATE INDEX IF NOT EXISTS  ZREVIEW_ZPOI_ZNAME_ZLANGUAGE_INDEX  ON ZREVIEW (ZPOI,ZNAME); "
                               ,database);
                	
                	 //force download of cities
                	execSafely(" delete from ZDATADOWNLOAD where  zfile = 'cities' ",database);
                	dataUpdated = true;
                }
                
                // Rows that already exist receive the default of 1, so every category starts out
                // selected.
                if(oldVersion <= 42){
                	//add selected column to categories, selected by default
                	execSafely(" ALTER TABLE ZCATEGORY ADD COLUMN ZISSELECTED INTEGER not null default 1 ",database);
                }                
                // Rows that already exist receive the default of 1, so every tag starts out
                // selected.
                if(oldVersion <= 43){
                	//add selected column to tags, selected by default
                	execSafely(" ALTER TABLE ZTAG ADD COLUMN ZISSELECTED INTEGER not null default 1 ",database);
                }    
                if(oldVersion <= 44){
                	
                	//recreate the description table
          			execSafely("  drop table ZDESCRIPTION ",database);
                	// ZLANGUAGE is NOT NULL, so inserting a description without a language fails.
                	// The last UNIQUE constraint keeps one row per local POI id and language.
                	execSafely("CREATE TABLE IF NOT EXISTS ZDESCRIPTION ( Z_PK INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL, ZIDMTRIP INTEGER UNIQUE , "+ 
                			"ZIDSHARE INTEGER , ZARTICLE INTEGER , ZPOI INTEGER, ZPOIIDSHARE INTEGER ,ZPOIIDLOCAL VARCHAR ,  ZCREATEDAT TIMESTAMP, ZUPDATEDAT TIMESTAMP, "+  
                			"ZEXTERNALLINK VARCHAR, ZLANGUAGE VARCHAR NOT NULL, ZSUBJECT VARCHAR, ZTEXTHTML VARCHAR, "+ 
                			"UNIQUE(ZIDMTRIP,ZIDSHARE,ZARTICLE,ZPOI ,ZLANGUAGE) ON CONFLICT REPLACE, "+
                			"UNIQUE(ZIDMTRIP,ZIDSHARE,ZARTICLE, ZPOIIDSHARE ,ZLANGUAGE) ON CONFLICT REPLACE, "+ 
                		    "UNIQUE(ZIDMTRIP,ZIDSHARE,ZARTICLE, ZPOIIDLOCAL,ZLANGUAGE) ON CONFLICT REPLACE, "+ 
                			"UNIQUE( ZPOIIDLOCAL,ZLANGUAGE) ON CONFLICT REPLACE )  ",database);
                	execSafely(" CREATE INDEX IF NOT EXISTS  ZDESCRIPTION_ZPOI_INDEX  ON ZDESCRIPTION (ZPOI); "+
    		                   " CREATE INDEX IF NOT EXISTS  ZDESCRIPTION_ZPOIIDLOCAL_INDEX  ON ZDESCRIPTION (ZPOIIDLOCAL); "+
    		                   " CREATE INDEX IF NOT EXISTS  ZDESCRIPTION_ZLANGUAGE_INDEX  ON ZDESCRIPTION (ZLANGUAGE); "+
    		                   " CREATE INDEX IF NOT EXISTS  ZDESCRIPTION_ZIDSHARE_INDEX  ON ZDESCRIPTION (ZIDSHARE);"+
    		                   " CREATE INDEX IF NOT EXISTS  ZDESCRIPTION_ZARTICLE_INDEX ON ZDESCRIPTION (ZARTICLE);"+
    		                   " CREATE INDEX IF NOT EXISTS  ZDESCRIPTION_ZARTICLE_ZTEXTHTML_INDEX ON ZDESCRIPTION (ZARTICLE,ZTEXTHTML);"+
    		                   " CREATE INDEX IF NOT EXISTS  ZDESCRIPTION_ZPOI_ZLANGUAGE_INDEX ON ZDESCRIPTION (ZPOI,ZLANGUAGE); "+ 
                			   " CREATE INDEX IF NOT EXISTS  ZDESCRIPTION_ZPOIIDLOCAL_ZLANGUAGE_INDEX ON ZDESCRIPTION (ZPOIIDLOCAL,ZLANGUAGE); "+ 
                			   " CREATE INDEX IF NOT EXISTS  ZDESCRIPTION_ZPOIIDSHARE_ZLANGUAGE_INDEX ON ZDESCRIPTION (ZPOIIDSHARE,ZLANGUAGE); "
                    		   ,database);
                	
                	execSafely(" delete from ZDATADOWNLOAD where    ( ifnull(ZLANGUAGE,'')!='' and zfile  ='cities')  or zfile = 'articles'  or zfile = 'languages'  or zfile = 'guide_pois'  or zfile = 'languages' ",database);
                    dataUpdated = true;
                }
                
                if(oldVersion <= 45){
                	// Removes every download record except the three named files, so almost
                	// everything is downloaded again.
                	execSafely(" delete from ZDATADOWNLOAD where    zfile  !='poi_pictures'  and zfile  !='station_names'   and zfile  !='street_names'  ",database);
                    dataUpdated = true;
                }
                
                //add legal table 
               if(oldVersion <= 47){
            	   // ZLANGUAGE, ZMODELTYPE, ZMODELID and ZLINK are NOT NULL. A second row for the
            	   // same model and language replaces the first.
            	   execSafely("CREATE TABLE IF NOT EXISTS ZLEGAL (z_pk INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , ZLANGUAGE VARCHAR NOT NULL , ZMODELTYPE VARCHAR NOT NULL, ZMODELID INTEGER NOT NULL , ZLINK VARCHAR   NOT NULL  , ZDATA VARCHAR, UNIQUE(ZMODELTYPE, ZMODELID,ZLANGUAGE ) ON CONFLICT REPLACE )",database);
            	   execSafely( " CREATE INDEX IF NOT EXISTS index_modeltype_languages ON ZLEGAL (ZMODELTYPE,ZLANGUAGE,ZMODELID);",database);
            	   //force the reload of app main files
            	   execSafely("delete from ZDATADOWNLOAD where zsku in ( select zguide.zsku from zguide where zguidetype='app'  ) and zfile='main'",database);
               }
               
               if(oldVersion <= 48){
            	   // NOT NULL with a default of 0, so existing POIs become non-cruise.
            	   execSafely(" ALTER TABLE ZPOI ADD COLUMN ZISCRUISE INTEGER not null default 0 ",database);
            	   
            	   dataUpdated = true;
               }

               if(oldVersion <= 49){
            	   // Removes the download record for 'poi_pictures', which the version 45 step had
            	   // kept.
            	   execSafely(" delete from ZDATADOWNLOAD where    zfile  =='poi_pictures'   ",database);
            	   
               }

                if(oldVersion <= 50){
                  	execSafely(" CREATE INDEX IF NOT EXISTS index_modeltype_languages ON ZTRANSLATION (ZMODELTYPE,ZLANGUAGE,ZMODELID);"
                  			+" CREATE INDEX IF NOT EXISTS  ZTRANSLATION_ZMODELTYPE_INDEX ON ZTRANSLATION (ZMODELTYPE);"
                  			+" CREATE INDEX IF NOT EXISTS  ZTRANSLATION_ZMODELID_INDEX ON ZTRANSLATION (ZMODELID);"
                  			+" CREATE INDEX IF NOT EXISTS  ZTRANSLATION_ZNAME_INDEX ON ZTRANSLATION (ZNAME);"
                  			+" CREATE INDEX IF NOT EXISTS  ZTRANSLATION_ZNAME_NFD_INDEX ON ZTRANSLATION (ZNAME_NFD);"
                  			+" CREATE INDEX IF NOT EXISTS  ZTRANSLATION_ZLANGUAGE_INDEX ON ZTRANSLATION (ZLANGUAGE); "
                  			+" CREATE INDEX IF NOT EXISTS index_modeltype_languages_modelidshare ON ZTRANSLATION (ZMODELTYPE,ZLANGUAGE,ZMODELIDSHARE); "
                            ,database);
                	
                }

                if(oldVersion<=52){
                	// NOT NULL with a default of 0, so existing destinations get a cruise id of 0.
                	execSafely(" ALTER TABLE ZDESTINATIONS ADD COLUMN ZCRUISEID INTEGER not null default 0 ",database);
                	dataUpdated = true;
                }
                
                if(oldVersion<=53){
                	execSafely(" ALTER TABLE ZDESTINATIONS ADD COLUMN ZENDTIME VARCHAR ",database);
                	execSafely(" ALTER TABLE ZDESTINATIONS ADD COLUMN ZSTARTTIME VARCHAR ",database);
                	execSafely(" ALTER TABLE ZDESTINATIONS ADD COLUMN ZVIEWDAY INTEGER not null default 0 ",database);
                }
                
                // any upgrade from version 54 or older always refreshes the data
                if(oldVersion<=54){
                	dataUpdated = true;
                }
                
                if(oldVersion<=55){
                	
                	execSafely(" ALTER TABLE ZDESTINATIONS ADD COLUMN ZLATITUDE FLOAT ",database);
                	execSafely(" ALTER TABLE ZDESTINATIONS ADD COLUMN ZLONGITUDE FLOAT ",database);
                	execSafely(" ALTER TABLE ZDESTINATIONS ADD COLUMN ZTRIPGEOPOINT VARCHAR ",database);
                }
                
                if(oldVersion<=56){
                	execSafely(" ALTER TABLE ZVOYAGE ADD COLUMN ZUSERSHIPSTOPLAT FLOAT ",database);
                	execSafely(" ALTER TABLE ZVOYAGE ADD COLUMN ZUSERSHIPSTOPLON FLOAT ",database);
                	execSafely(" ALTER TABLE ZVOYAGE ADD COLUMN ZUSERSHIPSTOPEXPIRATION TIMESTAMP ",database);
                }
                
                // The refresh is reported once per upgrade, however many blocks asked for it.
                if(dataUpdated){
                	AppPreferences.onDataUpdated(context);
                }
                 
            }
       };
    }

    // Swallows and logs any error from a single statement, so a failing step never aborts
    // onUpgrade or the blocks after it. execSQL runs one statement only, so a script of several
    // statements separated by semicolons is run one statement at a time.
    private static void execSafely(String query, SQLiteDatabase database) {
    	for (String statement : query.split(";")) {
    		if (statement.trim().length() == 0) continue;
    		try{
    			database.execSQL(statement);
    		}catch (Exception e) {
    			AppUtils.logException(e,false);
    		}
    	}
    }

    /**
     * Opens a separately named database at version 7 with no creation or upgrade steps. The schema
     * of that file is used as it stands.
     */
    public DatabaseManager(Context context, String dbName) {
        this.context = context.getApplicationContext();
        this.master = this.context;
        this.name = dbName;
        dbHelper = new SQLiteOpenHelper(context.getApplicationContext(), dbName, null, 7) {
            @Override public final void onCreate(SQLiteDatabase database) { }

            @Override public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) { }
        };
    }

    /**Closes and release the database*/
    final void closeDatabase() {
    	// Any failure while closing is logged and not rethrown.
    	try{
	        if (dbHelper != null) {
	        	// This opens the database if it is not already open, only so that it can then be
	        	// closed.
	        	SQLiteDatabase db = dbHelper.getWritableDatabase();
	        	if(db!=null){
	        		try{
	        			db.close();
		        	}catch (Exception e) {
		        		AppUtils.logException(e,false);
					}
	        	}
	        	dbHelper.close();
	        	// After this, only the transaction helpers and compileStatement2 check for a null
	        	// helper. The other query and update methods must not be called on an instance
	        	// that has been closed.
	        	dbHelper = null;
	        	SQLiteDatabase.releaseMemory();//Releases memory held by all databases in this process
	        }
    	}catch (Exception e) {
    		AppUtils.logException(e,false);
		}
    }
    /**
     * Plain query with no group or having clause.
     */
    final Cursor query2(String table, String[] columns, String selection, String[] selectionArgs, String orderBy) {
    	return dbHelper.getWritableDatabase().query(table, columns, selection, selectionArgs, null, null, orderBy);
    }
    
    /**
     * Runs the SQL text from buildQuery without DISTINCT. The args fill the ? placeholders in that
     * text, in order.
     */
    final Cursor queryWithSelection(String table, String selection,String[] columns,String groupBy,String[]args,String orderby){
    	
    	String sq=buildQuery(table, selection, columns, groupBy, orderby,false);
    	
    	Cursor cursor=dbHelper.getWritableDatabase().rawQuery(sq,args);
    	return cursor;    
    }
    
    
    /**
     * Assembles "select [distinct] cols from table [selection] [ where groupBy] [ ORDER BY
     * orderby]". columns must not be null. selection is appended verbatim after the table name,
     * and the groupBy text follows the word "where". Example: columns {"a","b",""}, table "t",
     * orderby "a" gives "select a,b from t ORDER BY a".
     */
    private static String buildQuery(String table, String selection,String[] columns,String groupBy,String orderby,boolean distinct){
    	
    	StringBuilder sbq=new StringBuilder();
    	sbq.append("select ");
    	if(distinct){
    		sbq.append(" distinct ");
    	}
    	int nc=columns.length;
    	for(int i=0;i<nc;i++){
    		//skip empty column names
    		if(!StringUtils.isEmpty(columns[i])){
	    		sbq.append(columns[i]);
	    		// A comma is written only when a next column exists and is not empty. This keeps a
	    		// trailing empty name from leaving a dangling comma.
	    		if(i!=nc-1){
	    			if(StringUtils.isEmpty(columns[i+1])){
	    			}else{
	    				sbq.append(",");
	    			}
	    		}
        	}
    	}
    	sbq.append(" from ");
    	sbq.append(table);
    	if(selection!=null){
    		sbq.append(" ");
    		sbq.append(selection);
    	}
    	if(groupBy!=null){
    		sbq.append(" where ");
    		sbq.append(groupBy);
    	}
    	
    	if(orderby!=null){
    		sbq.append(" ORDER BY ");
    		sbq.append(orderby);
    	}
    	return sbq.toString();
    }
    
    /**
     * Same as queryWithSelection, except that DISTINCT is added when distinct is true.
     */
    public final Cursor queryDistinct(String table, String selection,String[] columns,String groupBy,String[]args,String orderby,boolean distinct){
    	String sq=buildQuery(table, selection, columns, groupBy, orderby,distinct);
    	Cursor cursor=dbHelper.getWritableDatabase().rawQuery(sq,args);
    	return cursor;
    }
    /**
     * The caller owns the returned cursor and must close it.
     */
    public final Cursor rawQuery2(String rawSql, String[] selectionArgs) {
    	return dbHelper.getWritableDatabase().rawQuery(rawSql, selectionArgs);
    }
    /**
     * Executes a statement, with its bind arguments when they are given.
     * @param query insert, update or delete statement with parameters 
     * @param bindArgs parameters
     */
    public final void execSql(String query, String[] bindArgs) {
    	// Without arguments, the overload that takes no bind array is used.
    	if(bindArgs==null)dbHelper.getWritableDatabase().execSQL(query);else dbHelper.getWritableDatabase().execSQL(query, bindArgs);
    }

    /**
     * Returns at most one distinct row, already moved to its first position. When nothing matches,
     * the cursor is empty, so check getCount before reading.
     */
    public final Cursor queryFirst(String table,String[] columns,String selection,String[] selectionArgs) {
    	Cursor cursor=dbHelper.getWritableDatabase().query(true, table, columns, selection, selectionArgs, null, null,null,"1");
    	if(cursor!=null)cursor.moveToFirst();
    	
    	
    	return cursor;
    }
    
    public final int updateRows(String table, String where, ContentValues contentValues) {
    	// Returns -1 when there is nothing to set, which is distinct from 0 for no matching rows.
    	// No whereArgs are bound here, so where must not contain ? placeholders.
    	if(contentValues==null || contentValues.size()==0)return -1;
    	return dbHelper.getWritableDatabase().update(table, contentValues, where, null);
     }
    public final int updateRowsWithArgs(String table, String where, ContentValues contentValues, String[] whereArgs) {
    	// Same -1 rule as updateRows, but with bound arguments for where.
    	if(contentValues==null || contentValues.size()==0)return -1;
    	return dbHelper.getWritableDatabase().update(table, contentValues, where, whereArgs);
     }
    
    public final long insertRow(String table, ContentValues values) {
    	// Android's insert returns -1 when the insert fails.
    	return dbHelper.getWritableDatabase().insert(table, null, values);
    }
    public final long replaceRow(String table, ContentValues values) {
    	// On a unique conflict, replace deletes the existing row and inserts this one.
    	return dbHelper.getWritableDatabase().replace(table, null, values);
    }
    
    public final boolean deleteRows(String table, String where, String[] whereArgs) {
    	// True only when at least one row was deleted.
    	return dbHelper.getWritableDatabase().delete(table,where,whereArgs)>0;
    }
    /**
     * Does nothing once the database has been closed. Every call must be paired with
     * endTransaction.
     */
    public final void beginTransaction2() {
    	if(dbHelper!=null){
	    	dbHelper.getWritableDatabase().beginTransaction();	
    	}
    }
    public final void endTransaction() {
    	if(dbHelper!=null){
    		SQLiteDatabase dbw=dbHelper.getWritableDatabase();
    		// The check makes a call without an open transaction a no-op instead of an error.
    		if(dbw.inTransaction())
    			dbw.endTransaction();
    	}
    }
    public final void setTransactionSuccessful() {
    	if(dbHelper!=null){
    		SQLiteDatabase dbw=dbHelper.getWritableDatabase();
    		// Marks only the innermost open transaction. Without an open transaction it does
    		// nothing.
    		if(dbw.inTransaction())
    		dbw.setTransactionSuccessful();
    	}
    }
    /**
     * Returns null once the database has been closed, so callers must check for null.
     */
    public final SQLiteStatement compileStatement2(String query) {
    	if(dbHelper!=null){
    		return dbHelper.getWritableDatabase().compileStatement(query);
    	}else{
    		return null;
    	}
    }

    // ---- the forms the callers use ----

    /**
     * Closes the open connection. The next call opens the database again, so the shared instance
     * stays usable.
     */
    public final void close() {
    	if(dbHelper!=null){
    		dbHelper.close();
    	}
    }

    public final Cursor rawQuery(String rawSql, String[] selectionArgs) {
    	return rawQuery2(rawSql, selectionArgs);
    }

    /** A raw query, as rawQuery. */
    public final Cursor query(String rawSql, String[] selectionArgs) {
    	return rawQuery2(rawSql, selectionArgs);
    }

    public final Cursor query(String table, String[] columns, String selection, String[] selectionArgs) {
    	return query2(table, columns, selection, selectionArgs, null);
    }

    public final Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String orderBy) {
    	return query2(table, columns, selection, selectionArgs, orderBy);
    }

    /** "select columns from table join where selection order by orderBy", as queryWithJoin. */
    public final Cursor query(String table, String join, String[] columns, String selection, String[] selectionArgs, String orderBy) {
    	return queryWithSelection(table, join, columns, selection, selectionArgs, orderBy);
    }

    /**
     * Selects the columns from the table with the join clauses written after it, the selection
     * as the where clause, and the order.
     */
    public final Cursor queryWithJoin(String table, String join, String[] columns, String selection, String[] selectionArgs, String orderBy) {
    	return queryWithSelection(table, join, columns, selection, selectionArgs, orderBy);
    }

    public final long insert(String table, ContentValues values) {
    	return insertRow(table, values);
    }

    public final long insertValues(String table, ContentValues values) {
    	return insertRow(table, values);
    }

    /** The number of rows changed, or -1 when there is nothing to set. */
    public final int update(String table, String where, ContentValues values) {
    	return updateRows(table, where, values);
    }

    public final int updateRow(String table, String where, ContentValues values) {
    	return updateRows(table, where, values);
    }

    /** True when at least one row was deleted. */
    public final boolean delete(String table, String where) {
    	return deleteRows(table, where, null);
    }

    public final boolean delete(String table, String where, String[] whereArgs) {
    	return deleteRows(table, where, whereArgs);
    }

    public final void execSql(String query) {
    	execSql(query, null);
    }

    public final void execSQL(String query) {
    	execSql(query, null);
    }

    public final void execute(String query) {
    	execSql(query, null);
    }

    public final void executeSql(String query) {
    	execSql(query, null);
    }

    public final void beginTransaction() {
    	beginTransaction2();
    }

    /** True when a row of the table matches the where clause. */
    public final boolean exists(String table, String where) {
    	Cursor cursor = null;
    	try {
    		cursor = rawQuery2("select 1 from " + table + (StringUtils.isEmpty(where) ? "" : " where " + where) + " limit 1", null);
    		return cursor != null && cursor.moveToFirst();
    	} finally {
    		AppUtils.closeCursor(cursor);
    	}
    }

    /**
     * The picture file of a POI, for queries that join ZPICTURE as PICTUREMTRIP (by its id),
     * PICTURELOCAL (by its local id) and PICTURESHARE (by its share id).
     */
    public static String pictureColumn() {
    	return " coalesce(PICTUREMTRIP.ZIMAGEFILENAME, PICTURELOCAL.ZIMAGEFILENAME, PICTURESHARE.ZIMAGEFILENAME) ";
    }

    /** Joins the translation of a tag, by its id, in the language joined as LANGUAGE. */
    public static String tagTranslationJoin(String tagColumn) {
    	return " left join ZTRANSLATION TAGTRANSLATION on TAGTRANSLATION.ZMODELTYPE='tag' and TAGTRANSLATION.zlanguage=LANGUAGE.ZCODE and TAGTRANSLATION.ZMODELID=" + tagColumn + " ";
    }

    /** Joins the translation of a tag, by its share id, in the language joined as LANGUAGE. */
    public static String tagTranslationIdShareJoin(String tagColumn) {
    	return " left join ZTRANSLATION TAGTRANSLATIONIDSHARE on TAGTRANSLATIONIDSHARE.ZMODELTYPE='tag' and TAGTRANSLATIONIDSHARE.zlanguage=LANGUAGE.ZCODE and TAGTRANSLATIONIDSHARE.ZMODELIDSHARE=" + tagColumn + " ";
    }

    /**
     * Sets the modification time in values that are about to be written; a new row (update
     * false) gets its creation time as well.
     */
    public static void applyDefaults(boolean update, ContentValues values) {
    	final long now = StringUtils.now();
    	values.put("ZUPDATEDAT", now);
    	if (!update) {
    		values.put("ZCREATEDAT", now);
    	}
    }

    // ---- row ids ----

    /** The first integer of the first row, or -1. */
    private int readInt(String sql, String[] args) {
    	Cursor cursor = null;
    	try {
    		cursor = rawQuery2(sql, args);
    		return cursor != null && cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getInt(0) : -1;
    	} finally {
    		AppUtils.closeCursor(cursor);
    	}
    }

    /** The primary key of the row with the given guide id (ZIDMTRIP), or -1. */
    public final int findRowId(int idMtrip, String table) {
    	return readInt("select Z_PK from " + table + " where ZIDMTRIP=? limit 1", new String[]{String.valueOf(idMtrip)});
    }

    /** The primary key of the row with the given share (server) id, or -1. */
    public final int getPrimaryKey(int idShare, String table) {
    	return readInt("select Z_PK from " + table + " where ZIDSHARE=? limit 1", new String[]{String.valueOf(idShare)});
    }

    public final int getRowId(int idShare, String table) {
    	return getPrimaryKey(idShare, table);
    }

    public final int findIdByIdShare(int idShare, String table) {
    	return getPrimaryKey(idShare, table);
    }

    /** The primary key of the first row matching the where clause, or -1. */
    public final int findId(String where, String table) {
    	return readInt("select Z_PK from " + table + " where " + where + " limit 1", null);
    }

    /** The share (server) id of the row with the given primary key, or -1. */
    public final int getServerId(int id, String table) {
    	return readInt("select ZIDSHARE from " + table + " where Z_PK=? limit 1", new String[]{String.valueOf(id)});
    }

    /** The primary key of the row with the given local id, as codes carry it, or -1. */
    public final int findIdByCode(String code, String table) {
    	return readInt("select Z_PK from " + table + " where ZIDLOCAL=? limit 1", new String[]{code});
    }

    /** The row with the given guide id, moved to it; empty when there is none. */
    public final Cursor findRecord(int idMtrip, String table) {
    	final Cursor cursor = rawQuery2("select * from " + table + " where ZIDMTRIP=? limit 1", new String[]{String.valueOf(idMtrip)});
    	if (cursor != null) cursor.moveToFirst();
    	return cursor;
    }

    // ---- guide content ----

    /** Id, colour and symbol of every subject. */
    public final ArrayList<String[]> getSubjects() {
    	final ArrayList<String[]> subjects = new ArrayList<String[]>();
    	Cursor cursor = null;
    	try {
    		cursor = rawQuery2("select ZIDMTRIP, ZCOLOR, ZSYMBOL from ZSUBJECT", null);
    		while (cursor != null && cursor.moveToNext()) {
    			subjects.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
    		}
    	} finally {
    		AppUtils.closeCursor(cursor);
    	}
    	return subjects;
    }

    /** The booking contact (email, phone, web site) of the POI with the given guide id, or null. */
    public final ContactInfo getContactById(int poiId) {
    	Cursor cursor = null;
    	try {
    		cursor = rawQuery2("select ZEMAIL, ZPHONE, ZWEBSITE from ZBOOKINGINFO where ZPOI=? limit 1", new String[]{String.valueOf(poiId)});
    		if (cursor == null || !cursor.moveToFirst()) {
    			return null;
    		}
    		final ContactInfo contact = new ContactInfo();
    		contact.email = cursor.getString(0);
    		contact.phone = cursor.getString(1);
    		contact.website = cursor.getString(2);
    		return contact;
    	} finally {
    		AppUtils.closeCursor(cursor);
    	}
    }

    /** The sort name stored for a sort key, or null. */
    public final String getSortColumn(String sortKey) {
    	Cursor cursor = null;
    	try {
    		cursor = rawQuery2("select ZNAME from ZSORTKEY where ZSORTKEY=? limit 1", new String[]{StringUtils.nullToEmpty(sortKey)});
    		return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
    	} finally {
    		AppUtils.closeCursor(cursor);
    	}
    }

    /** The number of rows of the table in the city. */
    public final int countByPlace(int cityId, String table) {
    	return readInt("select count(*) from " + table + " where ZCITY=?", new String[]{String.valueOf(cityId)});
    }

    /** The number of rows of the table in the city area. */
    public final int countByArea(int areaId, String table) {
    	return readInt("select count(*) from " + table + " where ZCITYAREA=?", new String[]{String.valueOf(areaId)});
    }

    // ---- user data ----

    /** The number of the user's own trips (templates excluded). */
    public final int getTripCount() {
    	return Math.max(0, readInt("select count(*) from ZTRIP where ifnull(ZISTEMPLATE,0)=0", null));
    }

    /** The row id of the trip with the given share id, for a tour row. */
    public final int tourTypeIdOf(int tripIdShare) {
    	return getPrimaryKey(tripIdShare, "ZTRIP");
    }

    /** Links a user POI (share id) to a guide POI at a one-based position. */
    public final long insertRelation(int poiShareId, int poiIdMtrip, int position) {
    	final ContentValues values = new ContentValues();
    	values.put("ZPOI_SHARE_ID", poiShareId);
    	values.put("ZPOI_ID_MTRIP_RELATION", poiIdMtrip);
    	values.put("ZPOSITION", position);
    	return insertRow("ZUSER_POI_RELATIONS", values);
    }

    /** True when the POI (row id) is marked visited in any trip. */
    public final boolean isVisited(int poiId) {
    	return readInt("select 1 from ZPOIVISIT where ZPOI=? and ZVISITED=1 limit 1", new String[]{String.valueOf(poiId)}) == 1;
    }

    /** Marks the POI (row id) visited or not in the trip (row id). */
    public final void setVisited(boolean visited, int poiId, int tripId) {
    	final long now = StringUtils.now();
    	final ContentValues values = new ContentValues();
    	values.put("ZVISITED", visited ? 1 : 0);
    	values.put("ZDATE", now);
    	values.put("ZUPDATEDAT", now);
    	if (updateRowsWithArgs("ZPOIVISIT", "ZPOI=? and ZTRIP=?", values, new String[]{String.valueOf(poiId), String.valueOf(tripId)}) <= 0) {
    		values.put("ZPOI", poiId);
    		values.put("ZTRIP", tripId);
    		values.put("ZCREATEDAT", now);
    		insertRow("ZPOIVISIT", values);
    	}
    	final ContentValues poiValues = new ContentValues();
    	poiValues.put("ZVISITED", visited ? 1 : 0);
    	updateRowsWithArgs("ZPOI", "Z_PK=?", poiValues, new String[]{String.valueOf(poiId)});
    }

    /** The visited state of the POI in the itinerary, as setVisited. */
    public final void updatePoiState(boolean visited, int poiId, int tripId) {
    	setVisited(visited, poiId, tripId);
    }

    /**
     * Deletes a user POI (row id) with its visits and description. One that was saved on the
     * server is listed in ZDELETEDOBJECTS, so the next upload deletes it there too.
     */
    public final void deletePoi(Poi poi, DatabaseManager db) {
    	final String[] id = new String[]{String.valueOf(poi.id)};
    	final int shareId = db.getServerId(poi.id, "ZPOI");
    	if (shareId > 0) {
    		final ContentValues values = new ContentValues();
    		values.put("ZOBJECTSHAREID", shareId);
    		values.put("ZCREATEDAT", StringUtils.now());
    		values.put("ZOBJECTCLASS", "UserPoi");
    		db.replaceRow("ZDELETEDOBJECTS", values);
    	}
    	db.execSql("delete from ZVISIT where (ZPOIIDSHARE>0 and ZPOIIDSHARE=(select ZIDSHARE from ZPOI where Z_PK=?)) or (ifnull(ZPOIIDLOCAL,'')!='' and ZPOIIDLOCAL=(select ZIDLOCAL from ZPOI where Z_PK=?))", new String[]{id[0], id[0]});
    	db.execSql("delete from ZDESCRIPTION where ifnull(ZPOIIDLOCAL,'')!='' and ZPOIIDLOCAL=(select ZIDLOCAL from ZPOI where Z_PK=?)", id);
    	db.deleteRows("ZPOIVISIT", "ZPOI=?", id);
    	db.deleteRows("ZPOI", "Z_PK=?", id);
    }

    /** The user's favourite POIs by their three ids (ZA_ZIDMTRIP, ZA_ZIDSHARE, ZA_ZIDLOCAL). */
    public final Cursor queryFavorites() {
    	return rawQuery2("select Z_PK as _id, ZIDMTRIP as ZA_ZIDMTRIP, ZIDSHARE as ZA_ZIDSHARE, ZIDLOCAL as ZA_ZIDLOCAL from ZPOI where ZFAVORITE=1", null);
    }

    /** The objects deleted here that the server still has. */
    public final Cursor queryDeletedObjects() {
    	return rawQuery2("select ZOBJECTSHAREID as ZDELETEDOBJECTS_ZOBJECTSHAREID, ZOBJECTCLASS as ZDELETEDOBJECTS_ZOBJECTCLASS, ZCREATEDAT as ZDELETEDOBJECTS_ZCREATEDAT from ZDELETEDOBJECTS", null);
    }

    // ---- suggestions waiting for upload ----

    /**
     * The places the user added in the guide of the city code and did not suggest yet, with the
     * columns SuggestionUploader reads (_id, ZA_ZNAME, ZA_ZLATITUDE, ZA_ZPICTURE...). A place made
     * on the device (the "Add a place" form stores no city) goes with the city being synced, one
     * of the current city's; its street is the address that the form stores.
     */
    public final Cursor queryPoiSuggestions(String cityCode) {
    	return rawQuery2("select ZPOI.Z_PK as _id, ZPOI.ZLATITUDE as ZA_ZLATITUDE, ZPOI.ZLONGITUDE as ZA_ZLONGITUDE, ZPOI.ZNAME as ZA_ZNAME, "
    			+ pictureColumn() + " as ZA_ZPICTURE, ZPOI.ZIDMTRIP as ZIDMTRIP, ZCATEGORY.ZIDMTRIP as ZCATEGORY_ZIDMTRIP, "
    			+ "ZDESCRIPTION.ZTEXTHTML as ZDESCRIPTION_ZTEXTHTML, ZPOI.ZPHONE as ZA_ZPHONE, ZPOI.ZZIP as ZA_ZZIP, ifnull(ZPOI.ZSTREET, ZPOI.ZADDRESS) as ZA_ZSTREET, "
    			+ "ZPOI.ZEMAIL as ZA_ZEMAIL, ZPOI.ZHOUSENO as ZA_ZHOUSE_NUMBER, ZPOI.ZFAX as ZA_ZFAX "
    			+ "from ZPOI left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY left join ZCITY on ZCITY.ZIDMTRIP=ZPOI.ZCITY "
    			+ "left join ZGUIDE on ZGUIDE.ZIDMTRIP=ZCITY.ZGUIDE "
    			+ "left join ZDESCRIPTION on ifnull(ZPOI.ZIDLOCAL,'')!='' and ZDESCRIPTION.ZPOIIDLOCAL=ZPOI.ZIDLOCAL "
    			+ "left join ZPICTURE PICTUREMTRIP on ZPOI.ZPICTURE=PICTUREMTRIP.ZIDMTRIP "
    			+ "left join ZPICTURE PICTURELOCAL on ZPOI.ZIDLOCAL=PICTURELOCAL.ZPOIIDLOCAL "
    			+ "left join ZPICTURE PICTURESHARE on ZPOI.ZIDSHARE=PICTURESHARE.ZPOIIDSHARE "
    			+ "where ifnull(ZPOI.ZIDMTRIP,0)<=0 and ifnull(ZPOI.ZALREADYSUGGESTED,0)=0 and ifnull(ZPOI.ZISPRIVATE,0)=0 "
    			+ "and (ZCITY.ZSKU=? or ZGUIDE.ZSKU=? or ifnull(ZPOI.ZCITY,0)<=0) group by ZPOI.Z_PK", new String[]{cityCode, cityCode});
    }

    /**
     * The corrections waiting for upload, as name (ZINFO), address (ZTRANSPORTINFOS), phone
     * (ZCONTACTINFOS), web site (ZPRICINGINFOS), notes (ZOPENINGHOURS) and POI id (ZIDMTRIP).
     */
    public final Cursor queryPoiCorrections() {
    	return rawQuery2("select ZINFO, ZTRANSPORTINFOS, ZCONTACTINFOS, ZPRICINGINFOS, ZOPENINGHOURS, ZIDMTRIP, Z_PK as _id from ZSUGGESTPOICORRECTION order by ZCREATEDAT", null);
    }

    public final boolean hasPendingCorrections() {
    	return exists("ZSUGGESTPOICORRECTION", null);
    }

    /** Drops the corrections once they were uploaded. */
    public final void clearPoiCorrections() {
    	deleteRows("ZSUGGESTPOICORRECTION", null, null);
    }

    /** The pictures suggested for POIs and not uploaded yet: POI id, file name, row id. */
    public final Cursor queryCorrectionPictures() {
    	return rawQuery2("select ZPOI, ZIMAGEFILENAME, Z_PK from ZPICTURE where ZISSUGGEST=1 and ifnull(ZALREADYSUGGESTED,0)=0", null);
    }

    public final boolean hasPendingPictures() {
    	return exists("ZPICTURE", "ZISSUGGEST=1 and ifnull(ZALREADYSUGGESTED,0)=0");
    }

    /**
     * The number of things waiting for upload: places, corrections, pictures, ratings and
     * reviews.
     */
    public final int getModifiedItemsCount() {
    	return Math.max(0, readInt("select (select count(*) from ZPOI where ifnull(ZIDMTRIP,0)<=0 and ifnull(ZALREADYSUGGESTED,0)=0 and ifnull(ZISPRIVATE,0)=0)"
    			+ " + (select count(*) from ZSUGGESTPOICORRECTION)"
    			+ " + (select count(*) from ZPICTURE where ZISSUGGEST=1 and ifnull(ZALREADYSUGGESTED,0)=0)"
    			+ " + (select count(*) from ZUSERRATING where ifnull(ZALREADYSUGGESTED,0)=0)"
    			+ " + (select count(*) from ZUSERREVIEW where ifnull(ZALREADYSUGGESTED,0)=0)", null));
    }

    /**
     * The names of the places behind the things that getModifiedItemsCount counts, one per item,
     * for the list of the items waiting to be shared. The database's own context is used.
     */
    public final ArrayList<String> loadSharedItems(Context context) {
    	final ArrayList<String> items = new ArrayList<String>();
    	Cursor cursor = null;
    	try {
    		cursor = rawQuery2("select ZNAME from ZPOI where ifnull(ZIDMTRIP,0)<=0 and ifnull(ZALREADYSUGGESTED,0)=0 and ifnull(ZISPRIVATE,0)=0"
    				+ " union all select ZPOI.ZNAME from ZSUGGESTPOICORRECTION left join ZPOI on ZPOI.ZIDMTRIP=ZSUGGESTPOICORRECTION.ZIDMTRIP"
    				+ " union all select ZPOI.ZNAME from ZPICTURE left join ZPOI on ZPOI.Z_PK=ZPICTURE.ZPOI where ZPICTURE.ZISSUGGEST=1 and ifnull(ZPICTURE.ZALREADYSUGGESTED,0)=0"
    				+ " union all select ZPOI.ZNAME from ZUSERRATING left join ZPOI on ZPOI.Z_PK=ZUSERRATING.ZPOI where ifnull(ZUSERRATING.ZALREADYSUGGESTED,0)=0"
    				+ " union all select ZPOI.ZNAME from ZUSERREVIEW left join ZPOI on ZPOI.Z_PK=ZUSERREVIEW.ZPOI where ifnull(ZUSERREVIEW.ZALREADYSUGGESTED,0)=0", null);
    		while (cursor != null && cursor.moveToNext()) {
    			items.add(cursor.isNull(0) ? "" : cursor.getString(0));
    		}
    	} finally {
    		AppUtils.closeCursor(cursor);
    	}
    	return items;
    }

    // ---- posts saved to be shared later ----

    /**
     * Posts that wait for a Wi-Fi connection to be shared are kept in a database file of their
     * own, made with the first one: one row per key ("post_" and the given key), with the post's
     * data as JSON.
     */
    private static final String SAVED_ITEMS_DB = "saved_items";

    private SQLiteDatabase openSavedItems() {
    	return new SQLiteOpenHelper(context, SAVED_ITEMS_DB, null, 1) {
    		@Override public final void onCreate(SQLiteDatabase database) {
    			database.execSQL("CREATE TABLE IF NOT EXISTS ZSAVEDITEM (Z_PK INTEGER PRIMARY KEY, ZKEY VARCHAR UNIQUE ON CONFLICT REPLACE, ZTITLE VARCHAR, ZPICTURE VARCHAR, ZDATA VARCHAR, ZCREATEDAT TIMESTAMP)");
    		}

    		@Override public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    		}
    	}.getWritableDatabase();
    }

    /** True once a post was saved to be shared later. */
    public final boolean dbAlreadyExists() {
    	return context.getDatabasePath(SAVED_ITEMS_DB).exists();
    }

    /** Saves a post under the key; a second one with the same key replaces the first. */
    public final void addPendingShare(String key, Bundle data) {
    	final JSONObject json = new JSONObject();
    	try {
    		for (String dataKey : data.keySet()) {
    			json.put(dataKey, String.valueOf(data.get(dataKey)));
    		}
    	} catch (JSONException e) {
    		AppUtils.logException(e, false);
    	}
    	final ContentValues values = new ContentValues();
    	values.put("ZKEY", "post_" + key);
    	values.put("ZTITLE", data.containsKey("name") ? data.getString("name") : key);
    	values.put("ZPICTURE", data.containsKey("picture_local") ? data.getString("picture_local") : data.getString("picture"));
    	values.put("ZDATA", json.toString());
    	values.put("ZCREATEDAT", System.currentTimeMillis());
    	final SQLiteDatabase database = openSavedItems();
    	try {
    		database.insert("ZSAVEDITEM", null, values);
    	} finally {
    		database.close();
    	}
    }

    public final void addPendingEvent(String key, Bundle data) {
    	addPendingShare(key, data);
    }

    public final void logEvent(String key, Bundle data) {
    	addPendingShare(key, data);
    }

    /** The saved posts, oldest first. */
    public final ArrayList<SavedItemsActivity.SavedItem> getSavedItems() {
    	final ArrayList<SavedItemsActivity.SavedItem> items = new ArrayList<SavedItemsActivity.SavedItem>();
    	if (!dbAlreadyExists()) {
    		return items;
    	}
    	final SQLiteDatabase database = openSavedItems();
    	Cursor cursor = null;
    	try {
    		cursor = database.rawQuery("select ZKEY, ZDATA, ZPICTURE, ZTITLE from ZSAVEDITEM order by ZCREATEDAT", null);
    		while (cursor.moveToNext()) {
    			final SavedItemsActivity.SavedItem item = new SavedItemsActivity.SavedItem();
    			item.articleUrl = cursor.getString(0);
    			item.description = cursor.getString(1);
    			item.picturePath = cursor.getString(2);
    			item.title = cursor.getString(3);
    			items.add(item);
    		}
    	} finally {
    		AppUtils.closeCursor(cursor);
    		database.close();
    	}
    	return items;
    }

    /** Removes the saved post with the key getSavedItems gave (articleUrl). */
    public final void deleteSavedItem(String key) {
    	if (!dbAlreadyExists()) {
    		return;
    	}
    	final SQLiteDatabase database = openSavedItems();
    	try {
    		database.delete("ZSAVEDITEM", "ZKEY=?", new String[]{key});
    	} finally {
    		database.close();
    	}
    }

    /** The number of saved posts. */
    public final int getCount() {
    	if (!dbAlreadyExists()) {
    		return 0;
    	}
    	final SQLiteDatabase database = openSavedItems();
    	try {
    		return (int) DatabaseUtils.queryNumEntries(database, "ZSAVEDITEM");
    	} finally {
    		database.close();
    	}
    }
}
