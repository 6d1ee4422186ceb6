// Stand-in for the application server's unit model; only a field type here.
package de.seldelia.wwt.datamodel.unit.model;

public class UnitModel {
}
