/*
 * Serializable bean for one round. It holds a file name, two version strings, a reserved string,
 * zone, area, two club-name fields, an image Uri string, the visit date and the per-course hole
 * map. Every field except the int id and the map is a plain string. None is checked or defaulted,
 * so unset strings stay null and id stays 0. RecordJson turns clubDetailsMap to and from the text
 * kept in the club_details_map column, and AppUtils.sumScores totals its scores.
 */
package com.solronix.finecaddie.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * One round as stored in the record table. clubDetailsMap maps each course name to its holes.
 */
public class Record implements Serializable {
    private int id;
    private String fileName;
    private String userDataVer;
    private String mapVer;
    private String reserved;
    private String zone;
    private String area;
    private String clubNameEn;
    private String clubNameKr;
    private String imgUri;
    private String clubVisitDate;
    /**
     * Keys are course names, and each list holds that course's holes. RecordJson.stringToMap
     * rebuilds it as a LinkedHashMap, so courses read back keep the order the JSON yields.
     */
    private Map<String, List<RecordDetails>> clubDetailsMap;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUserDataVer() {
        return userDataVer;
    }

    public void setUserDataVer(String userDataVer) {
        this.userDataVer = userDataVer;
    }

    public String getMapVer() {
        return mapVer;
    }

    public void setMapVer(String mapVer) {
        this.mapVer = mapVer;
    }

    public String getReserved() {
        return reserved;
    }

    public void setReserved(String reserved) {
        this.reserved = reserved;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getClubNameEn() {
        return clubNameEn;
    }

    public void setClubNameEn(String clubNameEn) {
        this.clubNameEn = clubNameEn;
    }

    public String getClubNameKr() {
        return clubNameKr;
    }

    public void setClubNameKr(String clubNameKr) {
        this.clubNameKr = clubNameKr;
    }

    public String getImgUri() {
        return imgUri;
    }

    public void setImgUri(String imgUri) {
        this.imgUri = imgUri;
    }

    public String getClubVisitDate() {
        return clubVisitDate;
    }

    public void setClubVisitDate(String clubVisitDate) {
        this.clubVisitDate = clubVisitDate;
    }

    /**
     * Returns the stored map itself, so changes made through it show in this record.
     */
    public Map<String, List<RecordDetails>> getClubDetailsMap() {
        return clubDetailsMap;
    }

    public void setClubDetailsMap(Map<String, List<RecordDetails>> clubDetailsMap) {
        this.clubDetailsMap = clubDetailsMap;
    }
}
