/*
 * Puts each non-null unit in exactly one category. A super weapon selects HEROES before the
 * vehicle check, vehicles select VEHICLES and all other units INFANTRY; null matches none.
 */
package de.elroren.losthopelesstd.internal;

/** Maps units to the section requiring the factory that produces them. */
public enum UnitCategory2 {
	INFANTRY("Infantry", "Barracks"),
	VEHICLES("Vehicles", "Small / Large Weapons Factory"),
	HEROES("Heroes", "Elite Command");

	public final String displayName;
	public final String buildingName;

	UnitCategory2(String displayName, String buildingName) {
		this.displayName = displayName;
		this.buildingName = buildingName;
	}

	public final boolean accepts(Unit unit) {
		if (unit == null) return false;
		if (unit.hasSuperWeapon()) return this == HEROES;
		if (unit.isVehicle()) return this == VEHICLES;
		return this == INFANTRY;
	}
}
