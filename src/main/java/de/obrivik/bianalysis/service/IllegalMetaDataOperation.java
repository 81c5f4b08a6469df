/*
 * Checked exception for an invalid BI analysis request, thrown with a message.
 */
package de.obrivik.bianalysis.service;

public class IllegalMetaDataOperation extends Exception{

	private static final long serialVersionUID = 1L;

	public IllegalMetaDataOperation(String message) {
		super(message);
	}

}
