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

	@Override
	public String toString() {
		return "ListItem: label="+this.label + " value=" + this.value+ " clearAfterSave="+ this.clearAfterSave;
	}
}
