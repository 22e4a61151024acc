/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. Coordinate systems are built and described with proj4j (org.locationtech.proj4j).
 */
package com.esri.core.geometry;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * A coordinate system, identified by a well-known ID (EPSG codes, and codes above 32767 from the
 * extended catalogue that proj4j bundles). Only the primitive field wkid is serialized; the proj4j
 * objects are rebuilt on demand.
 */
public final class SpatialReference implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Codes of the spherical web mercator system under its alternative IDs. */
	private static final int[] WEB_MERCATOR_IDS = { 3857, 3785, 102100, 102113, 900913 };

	/** Half the circumference of the web mercator sphere: pi times 6378137. */
	private static final double WEB_MERCATOR_HALF_WIDTH = Math.PI * 6378137.0;

	/** proj4j's authority prefix for its bundled catalogue of codes above 32767. */
	private static final String EXTENDED_AUTHORITY = "ESRI:";

	private static final CRSFactory CRS_FACTORY = new CRSFactory();
	private static final Map<String, CoordinateReferenceSystem> CRS_CACHE = new ConcurrentHashMap<>();

	private int wkid;

	private transient CoordinateReferenceSystem crs;

	/** For field-by-field deserializers. */
	private SpatialReference() {
	}

	private SpatialReference(int wkid) {
		this.wkid = wkid;
		getCRS(); // validates
	}

	/**
	 * The coordinate system with this well-known ID.
	 *
	 * @throws IllegalArgumentException when proj4j does not know the ID
	 */
	public static SpatialReference create(int wkid) {
		if (wkid <= 0)
			throw new IllegalArgumentException("Invalid spatial reference ID " + wkid);
		return new SpatialReference(wkid);
	}

	private static CoordinateReferenceSystem crsForName(String name) {
		return CRS_CACHE.computeIfAbsent(name, CRS_FACTORY::createFromName);
	}

	static CoordinateReferenceSystem crsForId(int id) {
		for (int w : WEB_MERCATOR_IDS)
			if (w == id)
				return crsForName("EPSG:3857");
		String first = id < 32768 ? "EPSG:" : EXTENDED_AUTHORITY;
		String second = id < 32768 ? EXTENDED_AUTHORITY : "EPSG:";
		try {
			return crsForName(first + id);
		} catch (RuntimeException e) {
			try {
				return crsForName(second + id);
			} catch (RuntimeException e2) {
				throw new IllegalArgumentException("Unknown spatial reference ID " + id, e);
			}
		}
	}

	/** The proj4j coordinate system. */
	CoordinateReferenceSystem getCRS() {
		CoordinateReferenceSystem c = crs;
		if (c == null)
			crs = c = crsForId(wkid);
		return c;
	}

	/**
	 * The longitude/latitude coordinate system on the same datum (this one if geographic; WGS 84
	 * for web mercator, whose sphere serves only the projection).
	 */
	CoordinateReferenceSystem getGeographicCRS() {
		CoordinateReferenceSystem c = getCRS();
		return isGeographic() ? c : isWebMercator() ? crsForName("EPSG:4326") : c.createGeographic();
	}

	/** Equatorial radius of the geographic system's ellipsoid, in metres. */
	double getSemiMajorAxis() {
		return getGeographicCRS().getProjection().getEllipsoid().getEquatorRadius();
	}

	/** Flattening of the geographic system's ellipsoid. */
	double getFlattening() {
		org.locationtech.proj4j.datum.Ellipsoid e = getGeographicCRS().getProjection().getEllipsoid();
		return 1.0 - Math.sqrt(1.0 - e.getEccentricitySquared());
	}

	/** The well-known ID. */
	public int getID() {
		return wkid;
	}

	public boolean isGeographic() {
		return Boolean.TRUE.equals(getCRS().isGeographic());
	}

	public boolean isProjected() {
		return !isGeographic();
	}

	/** The unit of the coordinates: degree (9102) for geographic systems, else the linear unit. */
	public Unit getUnit() {
		if (isGeographic())
			return Unit.create(9102);
		double fromMetres = getCRS().getProjection().getFromMetres();
		return Unit.linearFromMeters(1.0 / fromMetres);
	}

	/**
	 * The XY tolerance in coordinate units: one millimetre, expressed in degrees along the equator
	 * for geographic systems.
	 */
	public double getTolerance() {
		if (isGeographic())
			return 0.001 / (getSemiMajorAxis() * Math.PI / 180.0);
		return 0.001 * getCRS().getProjection().getFromMetres();
	}

	private boolean isWebMercator() {
		for (int w : WEB_MERCATOR_IDS)
			if (w == wkid)
				return true;
		return false;
	}

	/** True when x wraps around the globe: geographic and web mercator systems. */
	public boolean isPannable() {
		return isGeographic() || isWebMercator();
	}

	/**
	 * The extent x wraps over: [-180, 180] by [-90, 90] for geographic systems, the square of half
	 * width pi*6378137 for web mercator. Other systems return their full world extent.
	 */
	public Envelope getPannableExtent() {
		return new Envelope(getFullWorldExtent());
	}

	/**
	 * The box that covers the whole world in this system. For projected systems other than web
	 * mercator it is the bounding box of a one-degree longitude/latitude grid projected with
	 * proj4j, keeping only the points that project back to where they came from.
	 */
	public Envelope2D getFullWorldExtent() {
		if (isGeographic())
			return new Envelope2D(-180, -90, 180, 90);
		if (isWebMercator())
			return new Envelope2D(-WEB_MERCATOR_HALF_WIDTH, -WEB_MERCATOR_HALF_WIDTH, WEB_MERCATOR_HALF_WIDTH,
					WEB_MERCATOR_HALF_WIDTH);
		CoordinateTransformFactory f = new CoordinateTransformFactory();
		CoordinateReferenceSystem gcs = getGeographicCRS();
		CoordinateTransform fwd = f.createTransform(gcs, getCRS());
		CoordinateTransform inv = f.createTransform(getCRS(), gcs);
		Envelope2D env = new Envelope2D();
		ProjCoordinate src = new ProjCoordinate(), dst = new ProjCoordinate(), back = new ProjCoordinate();
		for (int lon = -180; lon <= 180; lon++) {
			for (int lat = -90; lat <= 90; lat++) {
				try {
					src.x = lon;
					src.y = lat;
					fwd.transform(src, dst);
					if (!Double.isFinite(dst.x) || !Double.isFinite(dst.y))
						continue;
					inv.transform(dst, back);
					double dlon = Math.abs(back.x - lon) % 360.0;
					dlon = Math.min(dlon, 360.0 - dlon);
					if (Math.abs(back.y - lat) < 1e-6 && (dlon < 1e-6 || Math.abs(lat) == 90))
						env.merge(dst.x, dst.y);
				} catch (RuntimeException e) {
					// outside the projection's domain
				}
			}
		}
		return env;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof SpatialReference))
			return false;
		return wkid > 0 && wkid == ((SpatialReference) o).wkid;
	}

	@Override
	public int hashCode() {
		return wkid;
	}

	@Override
	public String toString() {
		return "SpatialReference[" + wkid + "]";
	}
}
