package de.obrivik.rest.model;

/**
 * Control types of the fields in the generic admin dialogs ({@link HisDynamicFieldConfig}).
 * Unassigned marks a filter control type that falls back to the edit control type.
 */
public enum FieldType {
	Form, Text, TextArea, Select, MultiSelect, DatePicker, Checkbox, None, Unassigned
}
