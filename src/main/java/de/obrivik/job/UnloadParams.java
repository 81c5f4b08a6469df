package de.obrivik.job;

/**
 * Reads the unload_params of the system into the job context for the unload actions after it.
 */
public class UnloadParams extends ActionNode {

	public UnloadParams(Integer systemInfoId) {
		super("Read unload params " + systemInfoId, null, systemInfoId, true, ActionType.UNLOAD_PARAMS);
	}

	public UnloadParams() {
	}
}
