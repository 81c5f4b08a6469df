package de.obrivik.job;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A node of a job tree: a leaf action or a ContainerNode. The type is written as the JSON property
 * "type" with the name of the ActionType, which selects the class when a tree is read back.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class ActionNode {

	public enum ActionType {
		CONTAINER(ContainerNode.class), DOSQL(SqlScriptAction.class), SQL(SqlAction.class), SQL_NO_SXPOOL(SqlActionNoSxPool.class),
		LOAD(LoadAction.class), KETTLE(KettleAction.class), TRANSFER(TransferAction.class), UNLOAD(UnloadAction.class),
		UNLOAD_PARAMS(UnloadParams.class), EXTRACT(ExtractAction.class), TIMESTAMP(Timestamp.class),
		LOAD_ETL_ROUTINES(LoadEtlRoutinesAction.class), LOAD_MONDRIAN_SCHEMA(LoadMondrianSchemaAction.class),
		UPGRADE_DBFORMS_CONFIG(UpgradeDbFormsConfigAction.class), EXECUTE_DBT(ExecuteDbtAction.class),
		EXECUTE_SQLFLUFF(ExecuteSQLFluffAction.class), UPDATE_METADATA(UpdateMetadataAction.class),
		REMOVE_SPRING_BATCH_HISTORY(RemoveSpringBatchHistoryAction.class), EXECUTE_ACTION_GROUP(ExecuteActionGroupAction.class);

		private Class<? extends ActionNode> actionClass;

		private ActionType(Class<? extends ActionNode> actionClass) {
			this.actionClass = actionClass;
		}

		public Class<? extends ActionNode> getActionClass() {
			return actionClass;
		}
	}

	public String name;
	/**
	 * Never null once constructed with a name: a null id takes the name, so callers may test it
	 * with equals, endsWith or contains.
	 */
	public String id;
	public Integer systemInfoId;
	public boolean active = true;
	public int custom;
	public ActionType type;

	public ActionNode() {
	}

	public ActionNode(String name, String id, Integer systemInfoId, boolean active, ActionType type) {
		this(name, id, systemInfoId, active, 0, type);
	}

	public ActionNode(String name, String id, Integer systemInfoId, boolean active, Integer custom, ActionType type) {
		this.name = name;
		this.id = id != null ? id : name;
		this.systemInfoId = systemInfoId;
		this.active = active;
		this.custom = custom != null ? custom : 0;
		this.type = type;
	}
}
