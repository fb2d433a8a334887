/*
 * Holds a titled report made of labelled sections of label/value rows, where each row can carry
 * one level of detail rows. The static converters copy sections to and from RunReport rows and
 * details. Detail conversion copies only label and value, so a detail's description and any deeper
 * details are not carried over.
 */
package de.elroren.losthopelesstd.internal;

import java.util.ArrayList;
import java.util.List;

public final class ReportBuilder {
	public String title = "";
	public String subtitle = "";
	public boolean visible = true;
	public final List<Row> rows = new ArrayList<>();
	public final List<Row> enemies = new ArrayList<>();
	public final List<Row> towers = new ArrayList<>();
	public final List<Row> buildings = new ArrayList<>();
	public final List<Row> units = new ArrayList<>();
	public final List<Row> production = new ArrayList<>();
	public final List<Row> score = new ArrayList<>();
	public HighscoreEntry entry;

	public static final class Row {
		public final String label;
		public final String value;
		public final String description;
		/**
		 * Sub-rows filled through addDetail; they are created with an empty description.
		 */
		public final List<Row> details = new ArrayList<>();

		public Row(String label, String value) {
			this(label, value, "");
		}

		public Row(String label, String value, String description) {
			this.label = label;
			this.value = value;
			this.description = description;
		}

		/**
		 * Returns the row itself so detail calls can be chained; the value goes through
		 * String.valueOf, so a null becomes "null".
		 */
		public final Row addDetail(String label, Object value) {
			details.add(new Row(label, String.valueOf(value)));
			return this;
		}
	}

	/**
	 * Adds to the general rows section only; the other sections are filled directly through their
	 * lists.
	 */
	public final void addEntry(String label, Object value) {
		rows.add(new Row(label, String.valueOf(value)));
	}

	// Copies rows and their details into the report's stored form.
	public static void toApiItems(List<Row> source, List<RunReport.ReportRow> target) {
		// Items are appended to target in source order, and target is not cleared first.
		for (Row row : source) {
			RunReport.ReportRow item = new RunReport.ReportRow();
			item.label = row.label;
			item.value = row.value;
			item.description = row.description;
			for (Row detail : row.details) {
				RunReport.ReportDetail apiDetail = new RunReport.ReportDetail();
				apiDetail.label = detail.label;
				apiDetail.value = detail.value;
				item.details.add(apiDetail);
			}
			target.add(item);
		}
	}

	/**
	 * Appends to target without clearing it, so converting into a non-empty list adds to its
	 * existing rows.
	 */
	public static void fromApiItems(List<RunReport.ReportRow> source, List<Row> target) {
		for (RunReport.ReportRow row : source) {
			Row item = new Row(row.label, row.value, row.description);
			for (RunReport.ReportDetail detail : row.details) {
				item.addDetail(detail.label, detail.value);
			}
			target.add(item);
		}
	}
}
