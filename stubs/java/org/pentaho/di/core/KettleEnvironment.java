/*
 * Stand-in for the Pentaho Kettle (PDI) class of the same name, which no served registry has.
 * The stand-in engine loads no plugins, so there is nothing to set up.
 */
package org.pentaho.di.core;

import org.pentaho.di.core.exception.KettleException;

public class KettleEnvironment
{
	public static void init() throws KettleException
	{
	}
}
