package de.obrivik.common;

import java.util.ArrayList;

/**
 * One row of a legacy report result: the cell values in result-set order.
 */
public class SxResultRow extends ArrayList<Object> {
	private static final long serialVersionUID = 1L;
}
