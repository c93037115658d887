/*
 * Mutable form entry holding a label, a value and a flag for clearing it after saving, with
 * equality and hashing over label and value only.
 */
package com.evsaro.counting.util;

public class FormField {
	public String label;
	public String value;
	public boolean clearAfterSave;

	public FormField(String label, String value) {
		this.label = label;
		this.clearAfterSave = false;
		this.value = value;
	}

	// Two fields with the same label and value are equal, so getUniqueItems keeps one of them.
	@Override
	public boolean equals(Object o) {
		return o instanceof FormField && label.equals(((FormField) o).label) && value.equals(((FormField) o).value);
	}

	@Override
	public int hashCode() {
		// Mixes the same two fields that equals compares, so clearAfterSave never affects set
		// membership.
		return 31 * label.hashCode() + value.hashCode();
	}

	@Override
	public String toString() {
		return "ListItem: label="+this.label + " value=" + this.value+ " clearAfterSave="+ this.clearAfterSave;
	}
}
