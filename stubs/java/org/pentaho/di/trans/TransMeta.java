/*
 * Stand-in for the Pentaho Kettle (PDI) transformation description (a .ktr file), which no served
 * registry has.
 */
package org.pentaho.di.trans;

import org.pentaho.di.base.AbstractMeta;
import org.pentaho.di.core.exception.KettleXMLException;

public class TransMeta extends AbstractMeta
{
	public TransMeta(String filename) throws KettleXMLException
	{
		super(filename, "transformation", "step");
	}
}
