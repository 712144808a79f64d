/*
 * Holds a result code and a list of golf club database entries, built either from a JSON array or
 * one entry at a time through addItem. The JSON constructor turns each array element into a
 * ClubDbItem, whose own constructor reads the fields key by key. Parse failures are logged rather
 * than thrown, so the result may contain null entries or partly filled ones.
 */
package com.solronix.finecaddie;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GolfDbData {
    public int code;
    public ArrayList<ClubDbItem> items;

    GolfDbData(){
        items = new ArrayList<>();
    }

    /**
     * Unless a cast fails, the list gets exactly one slot per array element, and a failed get
     * leaves a null slot. An element that is not a JSONObject throws ClassCastException, which
     * this loop does not catch.
     */
    GolfDbData(int code, JSONArray jsonArray){
        this.code = code;
        items = new ArrayList<>();
        ClubDbItem clubDbItem;
        for(int i = 0; i < jsonArray.length(); i++){
            // Reset on each pass, so a failed element adds null instead of repeating the previous
            // element's item.
            clubDbItem = null;
            try {
                clubDbItem = new ClubDbItem((JSONObject) jsonArray.get(i));
                AppLog.debug("test", clubDbItem.clubName);
            } catch (JSONException e) {
                e.printStackTrace();
                AppLog.error("erorr", e.toString());
            }
            items.add(clubDbItem);
        }
    }

    /**
     * Appends an item built from the given values; any field not passed in stays at its default
     * (null or 0).
     */
    void addItem(int clubId, String clubName, String gdbVersion, String binDataUri, int binGdbSize, long binGdbChecksum, String lzmDataUri, int lzmGdbSize, long lzmGdbChecksum) {
        items.add(new ClubDbItem(clubId, clubName, gdbVersion, binDataUri, binGdbSize, binGdbChecksum, lzmDataUri, lzmGdbSize, lzmGdbChecksum));
    }

    @Override
    public String toString() {
        // Only code and the items' own toString output appear; null slots print as 'null'.
        return "CaddieGolfDbObject{" +
                "code=" + code +
                ", data=" + items +
                '}';
    }

    /**
     * An inner, non-static class, so each item keeps a reference to the GolfDbData that created
     * it, and construction needs an enclosing instance.
     */
    class ClubDbItem {
        int clubId;
        String clubName;

        String clubNameEng;
        String clubProperName;
        int courseCount;
        int holeCount;
        String gpsLat;
        String gpsLon;
        String gdbDatetime;
        String gdbVersion;
        String nationCode;
        String nationName;
        String nationNameEng;
        String firstAdminDistrict;
        String firstAdminDistrictEng;
        String secondAdminDistrict;
        String secondAdminDistrictEng;
        int binGdbSize;
        long binGdbChecksum;
        String binDataUri;
        int lzmGdbSize;
        String lzmDataUri;

        /**
         * Stores only the passed values. lzmGdbChecksum has no field and is dropped, the name,
         * location, nation and district strings stay null, and the counts stay 0.
         */
        ClubDbItem(int clubId, String clubName, String gdbVersion, String binDataUri, int binGdbSize, long binGdbChecksum, String lzmDataUri, int lzmGdbSize, long lzmGdbChecksum) {
            this.clubId = clubId;
            this.clubName = clubName;
            this.gdbVersion = gdbVersion;
            this.binDataUri = binDataUri;
            this.binGdbSize = binGdbSize;
            this.binGdbChecksum = binGdbChecksum;
            this.lzmDataUri = lzmDataUri;
            this.lzmGdbSize = lzmGdbSize;
        }

        /**
         * Keys are read in the order written. The first missing or wrongly typed key throws, the
         * catch logs it, and that field and every later one keep their defaults. Example: without
         * 'gps_lat', clubId through holeCount are set while gpsLat and all fields after it stay
         * null or 0.
         */
        ClubDbItem(JSONObject jsonObject){
            try {
                this.clubId = jsonObject.getInt("club_id");
                this.clubName = jsonObject.getString("club_name");
                this.clubNameEng = jsonObject.getString("club_name_eng");
                this.clubProperName = jsonObject.getString("club_proper_name");
                this.courseCount = jsonObject.getInt("course_count");
                this.holeCount = jsonObject.getInt("hole_count");
                this.gpsLat = jsonObject.getString("gps_lat");
                this.gpsLon = jsonObject.getString("gps_lon");
                this.gdbDatetime = jsonObject.getString("gdb_datetime");
                this.gdbVersion = jsonObject.getString("gdb_version");
                this.nationCode = jsonObject.getString("nation_code");
                this.nationName = jsonObject.getString("nation_name");
                this.nationNameEng = jsonObject.getString("nation_name_eng");
                this.firstAdminDistrict = jsonObject.getString("first_admin_district");
                this.firstAdminDistrictEng = jsonObject.getString("first_admin_district_eng");
                this.secondAdminDistrict = jsonObject.getString("second_admin_district");
                this.secondAdminDistrictEng = jsonObject.getString("second_admin_district_eng");
                this.binGdbSize = jsonObject.getInt("bin_gdb_size");
                this.binGdbChecksum = jsonObject.getLong("bin_gdb_checksum");
                this.binDataUri = jsonObject.getString("bin_data_uri");
                this.lzmGdbSize = jsonObject.getInt("lzm_gdb_size");
                // the checksum is read but not stored
                jsonObject.getLong("lzm_gdb_checksum");
                this.lzmDataUri = jsonObject.getString("lzm_data_uri");
            } catch (JSONException e) {
                e.printStackTrace();
                AppLog.error("erorr", e.toString());
            }
        }

        /**
         * Prints the club fields and the bin size, checksum and URI; the lzm size and URI are not
         * included.
         */
        @Override
        public String toString() {
            return "CaddieDbItem{" +
                    "club_id=" + clubId +
                    ", club_name='" + clubName + '\'' +
                    ", club_name_eng='" + clubNameEng + '\'' +
                    ", club_proper_name='" + clubProperName + '\'' +
                    ", course_count=" + courseCount +
                    ", hole_count=" + holeCount +
                    ", gps_lat='" + gpsLat + '\'' +
                    ", gps_lon='" + gpsLon + '\'' +
                    ", gdb_datetime='" + gdbDatetime + '\'' +
                    ", gdb_version='" + gdbVersion + '\'' +
                    ", nation_code='" + nationCode + '\'' +
                    ", nation_name='" + nationName + '\'' +
                    ", nation_name_eng='" + nationNameEng + '\'' +
                    ", first_admin_district='" + firstAdminDistrict + '\'' +
                    ", first_admin_district_eng='" + firstAdminDistrictEng + '\'' +
                    ", second_admin_district='" + secondAdminDistrict + '\'' +
                    ", second_admin_district_eng='" + secondAdminDistrictEng + '\'' +
                    ", bin_gdb_size=" + binGdbSize +
                    ", bin_gdb_checksum=" + binGdbChecksum +
                    ", bin_data_uri='" + binDataUri + '\'' +
                    '}';
        }
    }
}
