/*
 * How a DbtWrapper run ended: succeeded, failed, or killed at its timeout.
 */
package de.obrivik.dbt;

public enum DbtExecutionState {
	SUCCESS, FAILED, TIMEOUT
}
