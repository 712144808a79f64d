/*
 * Text-only hole entry. Course name and par are fixed once constructed, while hole number and
 * score have setters; the no-argument constructor leaves an empty course name.
 */
package com.solronix.finecaddie.model;

import java.io.Serializable;

/**
 * One hole of a round: course name, hole number, par and score as text, "-" where there is none.
 */
public class RecordDetails implements Serializable {
    private String courseName = "";
    private String holeNumber = "-";
    private String par = "-";
    /**
     * AppUtils.sumScores skips "-" and parses any other score as an int, so a score must be "-" or
     * integer text.
     */
    private String score = "-";

    public RecordDetails() {
    }

    public RecordDetails(String courseName, String holeNumber, String par, String score) {
        this.courseName = courseName;
        this.holeNumber = holeNumber;
        this.par = par;
        this.score = score;
    }

    public String getCourseName() {
        return courseName;
    }

    public String getHoleNumber() {
        return holeNumber;
    }

    public void setHoleNumber(String holeNumber) {
        this.holeNumber = holeNumber;
    }

    public String getPar() {
        return par;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }
}
