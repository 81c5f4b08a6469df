/*
 * Stand-in for the Pentaho Kettle (PDI) class of the same name, which no served registry has.
 * The stand-in engine needs no plugins, so init only marks the environment as started.
 */
package org.pentaho.di.core;

import org.pentaho.di.core.exception.KettleException;

public class KettleEnvironment
{
	private static volatile boolean initialized;

	public static void init() throws KettleException
	{
		initialized = true;
	}

	public static boolean isInitialized()
	{
		return initialized;
	}
}
