/*
 * Stand-in for the Pentaho Kettle (PDI) repository interface, which no served registry has. Jobs
 * are read from files here, so the repository is always null.
 */
package org.pentaho.di.repository;

public interface Repository
{
}
