/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. Linear unit sizes are taken from proj4j's unit definitions (org.locationtech.proj4j).
 */
package com.esri.core.geometry;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.locationtech.proj4j.units.Units;

/**
 * A unit of measure identified by a well-known integer code: linear (base metre), angular (base
 * radian) or area (base square metre). Only units of the same kind convert to each other.
 */
public final class Unit implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Kind code returned by getUnitType for linear units. */
	public static final int LINEAR = 0;
	/** Kind code returned by getUnitType for angular units. */
	public static final int ANGULAR = 1;
	/** Kind code returned by getUnitType for area units. */
	public static final int AREA = 2;

	private final int id;
	private final int unitType;
	private final double toBase;
	private final String name;

	private static final Map<Integer, Unit> KNOWN = new HashMap<>();

	private static void def(int id, int type, double toBase, String name) {
		KNOWN.put(id, new Unit(id, type, toBase, name));
	}

	static {
		double m = Units.METRES.value;
		double ft = Units.FEET.value;
		double usft = Units.US_FEET.value;
		double yd = Units.YARDS.value;
		double usyd = Units.US_YARDS.value;
		double mi = Units.MILES.value;
		double usmi = Units.US_MILES.value;
		double km = Units.KILOMETRES.value;
		double cm = Units.CENTIMETRES.value;
		// Linear units, in metres.
		def(9001, LINEAR, m, "meter");
		def(9002, LINEAR, ft, "foot");
		def(9003, LINEAR, usft, "US survey foot");
		def(9030, LINEAR, Units.NAUTICAL_MILES.value, "nautical mile");
		def(9035, LINEAR, usmi, "US survey mile");
		def(9036, LINEAR, km, "kilometer");
		def(9093, LINEAR, mi, "statute mile");
		def(9096, LINEAR, yd, "yard");
		def(109006, LINEAR, cm, "centimeter");
		// Angular units, in radians.
		def(9101, ANGULAR, 1.0, "radian");
		def(9102, ANGULAR, Math.PI / 180.0, "degree");
		// Area units, in square metres. An acre is 43,560 square feet of the matching foot.
		def(109401, AREA, 10000.0, "hectare");
		def(109402, AREA, 43560.0 * ft * ft, "acre");
		def(109403, AREA, 43560.0 * usft * usft, "US survey acre");
		def(109404, AREA, m * m, "square meter");
		def(109405, AREA, ft * ft, "square foot");
		def(109406, AREA, usft * usft, "square US survey foot");
		def(109413, AREA, usmi * usmi, "square US survey mile");
		def(109414, AREA, km * km, "square kilometer");
		def(109439, AREA, mi * mi, "square statute mile");
		def(109442, AREA, yd * yd, "square yard");
		def(109443, AREA, usyd * usyd, "square US survey yard");
		def(109451, AREA, cm * cm, "square centimeter");
	}

	private Unit(int id, int unitType, double toBase, String name) {
		this.id = id;
		this.unitType = unitType;
		this.toBase = toBase;
		this.name = name;
	}

	/** The unit with this code. */
	public static Unit create(int code) {
		Unit u = KNOWN.get(code);
		if (u == null)
			throw new IllegalArgumentException("Unknown unit code " + code);
		return u;
	}

	/**
	 * The known linear unit of this size in metres, or an uncoded linear unit (ID 0) when no code
	 * matches.
	 */
	static Unit linearFromMeters(double metersPerUnit) {
		for (Unit u : KNOWN.values())
			if (u.unitType == LINEAR && Math.abs(u.toBase - metersPerUnit) <= 1e-9 * metersPerUnit)
				return u;
		return new Unit(0, LINEAR, metersPerUnit, "custom linear unit");
	}

	public int getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** LINEAR, ANGULAR or AREA. */
	public int getUnitType() {
		return unitType;
	}

	/** Size of this unit in the base unit of its kind (metre, radian or square metre). */
	public double getUnitToBaseFactor() {
		return toBase;
	}

	/**
	 * How many of other make one of this unit: e.g. foot.getConversionFactor(meter) = 0.3048.
	 *
	 * @throws IllegalArgumentException when the units are of different kinds
	 */
	public double getConversionFactor(Unit other) {
		if (other.unitType != unitType)
			throw new IllegalArgumentException("Cannot convert " + name + " to " + other.name);
		return toBase / other.toBase;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Unit))
			return false;
		Unit u = (Unit) o;
		return id == u.id && unitType == u.unitType && toBase == u.toBase;
	}

	@Override
	public int hashCode() {
		return 31 * id + Double.hashCode(toBase);
	}

	@Override
	public String toString() {
		return name + " (" + id + ")";
	}
}
