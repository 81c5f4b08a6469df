/*
 * Holds the settings of one dialog control in public fields, with a form control nesting its
 * controls in children and an item list kept behind a getter and setter.
 */
package de.obrivik.rest.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration of one control of a dynamic dialog; a form holds its fields as children.
 */
public class HisDynamicFieldConfig {
	public String name;
	public String label;
	public FieldType controlType;
	public Object defaultValue;
	public int height;
	public boolean required;
	public boolean disabled;
	/**
	 * A control shows in the simplified form unless a caller sets this to false.
	 */
	public boolean visibleInSimplifiedForm = true;
	public List<HisDynamicFieldConfig> children = new ArrayList<>();
	private List<Item> items = new ArrayList<>();

	/**
	 * The label starts out equal to the name, and defaultValue stays null.
	 */
	public HisDynamicFieldConfig(String name, FieldType controlType) {
		this.name = name;
		this.label = name;
		this.controlType = controlType;
	}

	/**
	 * This constructor leaves controlType null.
	 */
	public HisDynamicFieldConfig(String name, String label, Object defaultValue) {
		this.name = name;
		this.label = label;
		this.defaultValue = defaultValue;
	}

	public List<Item> getItems() {
		return items;
	}

	public void setItems(List<Item> items) {
		this.items = items;
	}
}
