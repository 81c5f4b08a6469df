package de.obrivik.rest.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The legend of a result: the parameters it was made with, as label and value.
 */
public class Legend {
	public List<Item> standardParams = new ArrayList<>();
}
