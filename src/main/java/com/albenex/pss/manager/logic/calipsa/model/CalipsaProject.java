package com.albenex.pss.manager.logic.calipsa.model;

/**
 * A redaction project as the Calipsa service reports it (read from its JSON). Only the fields the
 * server uses are read.
 */
public class CalipsaProject {
    public String projectID;
    public String name;
    /** the service's status text, see {@link AnalysisUpdate#statusFor} */
    public String status;
    /** 0-100 within the current stage */
    public Integer progress;
    /** the current stage, a {@code CalipsaRedactionProgressStage} name */
    public String stage;
    public String webUrl;
    public String videoID;

    public String getProjectID() {
        return projectID;
    }

    @Override
    public String toString() {
        return "CalipsaProject{" + projectID + " " + status + " " + progress + "%}";
    }
}
