/*
 * Holds seven lists of labelled report rows, each row carrying label/value details, and checks
 * their structure.
 */
package de.elroren.losthopelesstd.internal;

import java.util.ArrayList;
import java.util.List;

/** Report rows stored with one highscore entry. */
public final class RunReport {
    public int version = 1;
    public ArrayList<ReportRow> summaryRows = new ArrayList<>();
    public ArrayList<ReportRow> killRows = new ArrayList<>();
    public ArrayList<ReportRow> towerRows = new ArrayList<>();
    public ArrayList<ReportRow> buildingRows = new ArrayList<>();
    public ArrayList<ReportRow> unitRows = new ArrayList<>();
    public ArrayList<ReportRow> productionRows = new ArrayList<>();
    public ArrayList<ReportRow> scoreRows = new ArrayList<>();

    /**
     * Needs version 1 and every list, row, row field and detail to be non-null; empty lists pass.
     */
    public boolean isValid() {
        return version == 1
            && areRowsValid(summaryRows)
            && areRowsValid(killRows)
            && areRowsValid(towerRows)
            && areRowsValid(buildingRows)
            && areRowsValid(unitRows)
            && areRowsValid(productionRows)
            && areRowsValid(scoreRows);
    }

    private static boolean areRowsValid(List<ReportRow> rows) {
        if (rows == null) return false;
        for (ReportRow row : rows) {
            // Stops at the first null it finds, so one bad row or detail invalidates the whole
            // report.
            if (row == null || row.label == null || row.value == null || row.description == null || row.details == null) {
                return false;
            }
            for (ReportDetail detail : row.details) {
                if (detail == null || detail.label == null || detail.value == null) return false;
            }
        }
        return true;
    }

    /**
     * Fields default to empty strings and an empty list, so a newly built row passes the check.
     */
    public static final class ReportRow {
        public String label = "";
        public String value = "";
        public String description = "";
        public ArrayList<ReportDetail> details = new ArrayList<>();
    }

    public static final class ReportDetail {
        public String label = "";
        public String value = "";
    }
}
