/*
 * Turns server field JSON into Field2 entities and ties them to stored clients, farms and earlier
 * copies of the same field. parseFields walks an array of field objects and collects the parsed
 * fields and their boundary features into lists the caller supplies. saveField parses one field,
 * overlays values from a FieldRecord and stores it. Both go through parseField, which drops a
 * field whose stored copy has status 4 and hands any boundary object to the one
 * BoundaryResponseParser this instance keeps.
 */
package com.welvavex.agmantra.field.response;

import android.content.Context;
import android.util.Log;

import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.Client;
import com.welvavex.agmantra.entity.Farm;
import com.welvavex.agmantra.entity.Feature;
import com.welvavex.agmantra.entity.Field2;
import com.welvavex.agmantra.sync.remote.ResponseParser;
import com.welvavex.agmantra.boundary.service.FieldRecord;
import com.welvavex.mobile.android.util.JsonArray;
import com.welvavex.mobile.android.util.JsonObject;

import java.util.List;

import org.json.JSONException;

public class FieldSync extends ResponseParser {
    private static final String FIELD_LIST_KEY = "fieldList";
    private static final String ID_KEY = "iD";
    public static final String NAME_KEY = "name";
    public static final String CLIENT_ID_KEY = "clientID";
    public static final String FARM_ID_KEY = "farmID";
    public static final String IS_RETIRED_KEY = "isRetired";
    public static final String AREA_KEY = "area";
    public static final String BOUNDARY_KEY = "boundary";
    public static final String UPDATE_UTC_KEY = "updateUTC";
    private static final String LOG_TAG = "ACDC";
    private static final String BOUNDARY_UTC_KEY = "boundaryUTC";
    /**
     * Created once per FieldSync and reused by every addBoundaries call it makes.
     */
    private transient BoundaryResponseParser m_objBoundaryParser = new BoundaryResponseParser();

    /**
     * Returns the length of the JSON array, not the number of fields added: entries that
     * parseField rejects are still counted, so a three-entry array with one field of status 4
     * returns 3 and adds two fields. It returns 0 for a null or empty response, when the session
     * has no user name, or when the array itself fails to parse. A parse error after the array is
     * read stops adding fields but still returns the full length.
     */
    public int parseFields(String p_strResponse, Context p_objContext, String p_strRegion, List<Feature> p_objNewFeatures, List<Field2> p_objNewFields) {
        int nCount = 0;

        if (p_strResponse == null || p_strResponse.length() == 0) {
            Log.i(LOG_TAG, "json string is null");
        } else {
            try {
                String strUserName = Session.getInstance(p_objContext).getUserName();

                if (strUserName == null) {
                    Log.e(LOG_TAG, " No username are stored in readAlertResponse");
                } else {
                    //Retrieve the field list
                    JsonArray fieldList = new JsonArray(p_strResponse);

                    nCount = fieldList.length();
                    //Loop through the field List

                    for (int i = 0; i < nCount; i++) {
                        //for each field retrieve the json object
                        //create a field object
                        Field2 currField = parseField(fieldList.getString(i), p_objContext, p_strRegion, false, p_objNewFeatures);
                        // parseField returns null for a stored field with status 4, or for a parse
                        // error before the Field2 is built; those entries are skipped.
                        if (currField != null) {
                            p_objNewFields.add(currField);
                        }
                    }
                }
            } catch (final JSONException e) {
                Log.e(LOG_TAG, "paser error", e);
            }
        }

        return nCount;
    }

    /**
     * Parses one field with p_bAddToDatabase true, so parseField skips its client and farm lookup
     * and collects no boundary features. This method sets the farm itself from the record, then
     * overwrites the name, field id, product code and label with the record's values before
     * storing. Returns null, storing nothing, when parseField rejects the response.
     */
    public Field2 saveField(String p_strResponse, Context p_objContext, FieldRecord p_objFieldRecord) {
        // Parses the fieldreponse, and stores the device field

        AgDatabase objDatabase = AgDatabase.getInstance(p_objContext);
        Field2 objNewField;

        // Parse the field record
        objNewField = parseField(p_strResponse, p_objContext, p_objFieldRecord.getShortName(), true, null);
        if (objNewField == null) {
            return null;
        }

        // The record's modified time receives the parsed id, which is the server's iD or, when the
        // parser is set to use one, its fixed id.
        p_objFieldRecord.setModifiedTime(objNewField.getSeasonId());
        // Set the Name
        objNewField.setName(p_objFieldRecord.getName());
        // The record's source id wins over any field id that parseField copied from a stored
        // field.
        objNewField.setFieldId(p_objFieldRecord.getSourceId());

        long currentFarmId = p_objFieldRecord.getFarmId();
        Farm aFarm;

        // A farm id of -2 makes the farm come from the record's original farm id through getFarm;
        // any other value is looked up with findFarmById in the record's region.
        if (-2 == currentFarmId) {
            aFarm = objDatabase.getFarm(p_objFieldRecord.getOriginalFarmId());
        } else {
            aFarm = objDatabase.findFarmById(currentFarmId, p_objFieldRecord.getShortName());
        }

        objNewField.setCrop(aFarm);
        objNewField.setProductCode(p_objFieldRecord.getShortName());
        // The label ends up as the record's area, replacing the JSON area that parseField wrote.
        objNewField.setLabel(String.valueOf(p_objFieldRecord.getArea()));
        // store the new feature
        objDatabase.storeField(objNewField);

        return objNewField;
    }

    /**
     * Reads the required keys first, so a parse error before the Field2 is built yields null,
     * while one raised later, such as from a malformed boundary, returns the field built so far.
     * p_bAddToDatabase false resolves the client and farm here; true leaves that to the caller.
     */
    private Field2 parseField(String p_strField, Context p_objContext, String p_strRegion, boolean p_bAddToDatabase, List<Feature> p_objNewFeatures) {
        Field2 newField = null;
        JsonObject myJsonObject;
        try {
            myJsonObject = new JsonObject(p_strField);
            AgDatabase database = AgDatabase.getInstance(p_objContext);

            String strSeasonId;
            // useFixedId and fixedId come from ResponseParser; when set, the fixed id replaces the
            // JSON iD for the season id, the stored-field lookup and the boundaries.
            if (useFixedId()) {
                strSeasonId = String.valueOf(fixedId);
            } else {
                strSeasonId = myJsonObject.getString(ID_KEY);
            }

            long nFarmId = myJsonObject.getLong(FARM_ID_KEY);
            String strFieldName = myJsonObject.getString(NAME_KEY);
            long nClientId = myJsonObject.getLong(CLIENT_ID_KEY);
            String strBoundaryUTC = myJsonObject.getString(BOUNDARY_UTC_KEY);
            boolean bIsRetired = myJsonObject.getBoolean(IS_RETIRED_KEY);
            double fArea = myJsonObject.getDoubleValue(AREA_KEY);

            // An area of -1.0 is stored as 0.0, so the label reads "0.0" rather than "-1.0".
            if (fArea == -1.0) {
                fArea = 0.0;
            }

            newField = new Field2();
            // The id must be numeric; a non-numeric value throws NumberFormatException, which the
            // JSONException handler here does not catch.
            long fieldId = Long.parseLong(strSeasonId);

            // create a  new AgManta Field
            newField.setSeasonId(fieldId);
            newField.setName(strFieldName);

            newField.setStatus(3);
            newField.setArchived(bIsRetired);
            newField.setLabel(String.valueOf(fArea));

            // Only the parseFields path links the farm here. A missing client is replaced by an
            // unknown client for the region, and a missing farm by an unknown farm under that
            // client; the client is used only for that case.
            if (p_bAddToDatabase == false) {
                Client theClient;
                theClient = database.findClientById(nClientId, p_strRegion);

                if (theClient == null) {
                    theClient = database.createUnknownClient(p_strRegion);
                }

                Farm theFarm;

                theFarm = database.findFarmById(nFarmId, p_strRegion);

                if (theFarm == null) {
                    theFarm = database.createUnknownFarm(theClient.getId(), p_strRegion);
                }

                newField.setCrop(theFarm);
            }

            // Looks up a stored field by the parsed id in this region to decide whether to drop
            // the new one or point it at the stored row.
            Field2 oldField = database.findField(fieldId, p_strRegion);

            if (oldField != null) {
                int originalStatus = oldField.getStatus();

                // The return comes before addBoundaries, so a field whose stored copy has status 4
                // contributes no boundary features either.
                if (originalStatus == 4) {
                    // ignore the field if it is deleted
                    return null;
                }

                // change the fieldId match the active field so it will update the
                // status of active field
                newField.setFieldId(oldField.getFieldId());
            }

            newField.setProductCode(p_strRegion);

            String strBoundary = myJsonObject.getString(BOUNDARY_KEY);

            // A null or blank boundary string leaves the field without boundary features.
            if (strBoundary != null && strBoundary.trim().length() != 0) {
                JsonObject boundaryJS = new JsonObject(strBoundary);
                addBoundaries(strSeasonId, strBoundaryUTC, p_objContext, p_strRegion, boundaryJS, database, p_objNewFeatures);
            }
        } catch (final JSONException e) {
            Log.e(LOG_TAG, "paser error", e);
        }

        return newField;
    }

    /**
     * Features are collected only when the caller gave a list, so saveField's null list discards
     * them, as does a null result from the parser.
     */
    private void addBoundaries(String p_strSeasonId, String p_strBoundaryUTC, Context p_objContext, String p_strRegion, JsonObject p_objJson, AgDatabase p_objDatabase, List<Feature> p_objNewFeatures) {
        List<Feature> newFeatures = m_objBoundaryParser.parseBoundary(p_objDatabase, p_strRegion, p_strSeasonId, p_strBoundaryUTC, p_objJson);

        if (p_objNewFeatures != null && newFeatures != null) {
            p_objNewFeatures.addAll(newFeatures);
        }
    }
}
