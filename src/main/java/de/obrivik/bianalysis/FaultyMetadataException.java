/*
 * Unchecked exception for failed metadata lookups; two constructors build a "does not exist"
 * message from the identifier's composedId, one also naming the metadata kind.
 */
package de.obrivik.bianalysis;

import de.obrivik.bianalysis.metadata.Identifier;

public class FaultyMetadataException extends RuntimeException {

	private static final long serialVersionUID = -5959640234409065198L;
		
	public FaultyMetadataException(String message) {
		super(message);	
		}
	public FaultyMetadataException(Identifier id) {
		super("Metadata Object with ID: '"+id.composedId+"' does not exist.");		
		}
	public FaultyMetadataException(Identifier id, String metaType) {
		super("Metadata "+metaType+" with ID: '"+id.composedId+"' does not exist.");		
		}
}
