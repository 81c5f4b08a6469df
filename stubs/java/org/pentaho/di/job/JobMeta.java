/*
 * Stand-in for the Pentaho Kettle (PDI) job description (a .kjb file), which no served registry has.
 */
package org.pentaho.di.job;

import org.pentaho.di.base.AbstractMeta;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.repository.Repository;

public class JobMeta extends AbstractMeta
{
	public JobMeta(String filename, Repository repository) throws KettleXMLException
	{
		super(filename, "job", "entry");
	}
}
