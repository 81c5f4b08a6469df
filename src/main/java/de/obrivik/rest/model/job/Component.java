/*
 * Holds one component's descriptive data, its load, unload, install, upgrade and
 * database-connection flags, and an ordered list of Connector children. Constructors fill
 * different subsets of the fields and leave the rest at Java defaults. After construction, only
 * the upgrade, load and unload flags and the connector list can change.
 */
package de.obrivik.rest.model.job;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * POJO for complete ObriVik Component
 */
public class Component {
	private String name;
	private String abbreviation;
	private int systeminfoId;
	private String database;
	private Date lastUpdate;
	private boolean unload;
	private boolean load;
	private boolean installed;
	private boolean isNeedsUpgrade;
	private boolean databaseConnected;

	/**
	 * Created together with the object, so the list is never null whichever constructor is used;
	 * addChild appends in call order and accepts duplicates.
	 */
	private List<Connector> connectors = new ArrayList<Connector>();

	/**
	 * Delegates to the nine-argument constructor with installed set to false.
	 */
	public Component(String name, String abbreviation, int systeminfoId, String database, Date lastUpdate, boolean unload,
			boolean load, boolean databaseConnected) {
		this(name, abbreviation, systeminfoId, database, lastUpdate, unload,
				load, databaseConnected, false);
	}

	public Component(String name, String abbreviation, int systeminfoId, String database, Date lastUpdate, boolean unload,
			boolean load, boolean databaseConnected, boolean installed) {
		this.name = name;
		this.abbreviation = abbreviation;
		this.systeminfoId = systeminfoId;
		this.database = database;
		this.lastUpdate = lastUpdate;
		this.load = load;
		this.unload = unload;
		this.installed = installed;
		this.databaseConnected = databaseConnected;
		setNeedsUpgrade(false);
	}

	/**
	 * Leaves unload and load at false; use setLoad and setUnload to change them.
	 */
	public Component(String name, String abbreviation, int systeminfoId, String database, Date lastUpdate,
			boolean databaseConnected, boolean installed) {
		this.name = name;
		this.abbreviation = abbreviation;
		this.systeminfoId = systeminfoId;
		this.database = database;
		this.lastUpdate = lastUpdate;
		this.installed = installed;
		this.databaseConnected = databaseConnected;
		setNeedsUpgrade(false);
	}

	/**
	 * Only the abbreviation is set; name, database and lastUpdate stay null, systeminfoId stays 0
	 * and every flag stays false.
	 */
	public Component(String componentAbbreviation) {
		abbreviation = componentAbbreviation;
	}

	public Component(String abbreviation, boolean unload, boolean load) {
		this.abbreviation = abbreviation;
		this.unload = unload;
		this.load = load;
	}

	public String getName() {
		return name;
	}

	public String getAbbreviation() {
		return abbreviation;
	}

	public int getSysteminfoId() {
		return systeminfoId;
	}

	public String getDatabase() {
		return database;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public boolean isUnload() {
		return unload;
	}

	public boolean isLoad() {
		return load;
	}

	public boolean isInstalled() {
		return installed;
	}

	public boolean isNeedsUpgrade() {
		return isNeedsUpgrade;
	}

	public void setNeedsUpgrade(boolean isNeedsUpgrade) {
		this.isNeedsUpgrade = isNeedsUpgrade;
	}

	public boolean isDatabaseConnected() {
		return databaseConnected;
	}

	public void addChild(Connector connector) {
		connectors.add(connector);
	}

	/**
	 * Returns the live list, so changes made by the caller alter this component's connectors.
	 */
	public List<Connector> getConnectors() {
		return connectors;
	}

	public void setUnload(boolean unload) {
		this.unload = unload;
	}

	public void setLoad(boolean load) {
		this.load = load;
	}

}
