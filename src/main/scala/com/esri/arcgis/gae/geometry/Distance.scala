package com.esri.arcgis.gae.geometry

import com.esri.core.geometry.{Unit => MeasureUnit}

/**
 * A distance value with an optional unit of measure.
 *
 * Without a unit the value carries no unit of its own: `convertTo` returns it unchanged, as a value
 * already in the units of the spatial reference, and `convertToMeters` takes it as meters.
 *
 * @param distance the numeric value
 * @param unit the unit of the value: a linear or an angular unit, or None
 */
case class Distance(distance: Double, unit: Option[MeasureUnit]) {

  require(unit.forall(_.getUnitType != MeasureUnit.AREA), s"An area unit is not a distance unit: ${unit.get}")

  /**
   * False for angular units. A distance without a unit counts as linear.
   */
  def isLinear: Boolean = unit.forall(_.getUnitType == MeasureUnit.LINEAR)

  /**
   * The value in meters. A value without a unit is taken to be in meters already. An angular value
   * is converted as an arc length along the equator.
   */
  def convertToMeters(): Double = unit match {
    case None => distance
    case Some(u) => Distance.toBase(distance, u, MeasureUnit.LINEAR)
  }

  /**
   * The value in the unit of the spatial reference (its linear unit for a projected one, its angular
   * unit for a geographic one). A value without a unit is returned unchanged. With a null spatial
   * reference the value is returned in meters. Between linear and angular units an arc length along
   * the equator is used, e.g. 1 degree is about 111 km.
   */
  def convertTo(sref: SpatialReference): Double = unit match {
    case None => distance
    case Some(_) if sref == null => convertToMeters()
    case Some(u) => Distance.convert(distance, u, sref.getUnit)
  }

  /**
   * As convertTo(SpatialReference); None gives the value in meters.
   */
  def convertTo(sref: Option[SpatialReference]): Double = convertTo(sref.orNull)

  override def toString: String = unit match {
    case None => distance.toString
    case Some(u) => s"$distance ${u.getName}"
  }
}

object Distance extends Serializable {

  /**
   * Earth's equatorial radius (WGS84) in meters; the length of one radian of arc along the equator.
   */
  private val EquatorialRadiusMeters = 6378137.0

  /**
   * Unit codes of the distance units: the EPSG codes of the linear and angular units, and the code
   * that the spatial references use for the centimeter.
   */
  object UnitCode {
    val Meters = 9001
    val Kilometers = 9036
    val Centimeters = 109006
    val Feet = 9002
    val USSurveyFeet = 9003
    val Yards = 9096
    val Miles = 9093
    val USSurveyMiles = 9035
    val NauticalMiles = 9030
    val Radians = 9101
    val Degrees = 9102
  }

  /**
   * Unit names accepted in distance strings and as unit arguments, compared case-insensitively
   * after collapsing blanks, '_' and '-' into one space.
   */
  private val unitNames: Map[String, Int] = {
    import UnitCode._
    Seq(
      Meters -> Seq("m", "meter", "meters", "metre", "metres"),
      Kilometers -> Seq("km", "kilometer", "kilometers", "kilometre", "kilometres"),
      Centimeters -> Seq("cm", "centimeter", "centimeters", "centimetre", "centimetres"),
      Feet -> Seq("ft", "foot", "feet", "international foot", "international feet"),
      USSurveyFeet -> Seq("us ft", "us foot", "us feet", "us survey foot", "us survey feet", "survey foot", "survey feet"),
      Yards -> Seq("yd", "yds", "yard", "yards"),
      Miles -> Seq("mi", "mile", "miles", "statute mile", "statute miles", "international mile", "international miles"),
      USSurveyMiles -> Seq("us mi", "us mile", "us miles", "us survey mile", "us survey miles", "survey mile", "survey miles"),
      NauticalMiles -> Seq("nm", "nmi", "nauts", "nautical mile", "nautical miles", "international nautical mile",
        "international nautical miles"),
      Radians -> Seq("rad", "radian", "radians"),
      Degrees -> Seq("deg", "degree", "degrees", "decimal degree", "decimal degrees")
    ).flatMap { case (code, names) => names.map(_ -> code) }.toMap
  }

  private def normalizeName(name: String): String =
    name.trim.toLowerCase.replaceAll("[\\s_\\-]+", " ")

  /**
   * The unit named by name (e.g. "feet", "km", "Nautical Miles"), or None when the name is unknown.
   */
  def unitFromName(name: String): Option[MeasureUnit] =
    Option(name).flatMap(n => unitNames.get(normalizeName(n))).map(MeasureUnit.create)

  /**
   * A number, optionally followed by a unit name, e.g. "5nm", "0.5 km", "-10 feet", "1e3 m".
   */
  private val DistancePattern =
    """^\s*([-+]?(?:\d+\.?\d*|\.\d+)(?:[eE][-+]?\d+)?)\s*([A-Za-z][A-Za-z\s_\-]*?)?\s*$""".r

  /**
   * A distance without a unit.
   */
  def apply(distance: Double): Distance = new Distance(distance, None)

  /**
   * A distance in the given unit.
   */
  def apply(distance: Double, unit: MeasureUnit): Distance = new Distance(distance, Option(unit))

  /**
   * A distance in the unit named by unit (see unitFromName).
   *
   * @throws IllegalArgumentException when the unit name is unknown
   */
  def apply(distance: Double, unit: String): Distance = {
    val u = unitFromName(unit).getOrElse(throw new IllegalArgumentException(s"Unknown distance unit: '$unit'"))
    new Distance(distance, Some(u))
  }

  /**
   * Parses a number optionally followed by a unit, e.g. "5nm", "0.5 km" or "10 feet". A bare number
   * gives a distance without a unit.
   *
   * @throws IllegalArgumentException when the text is not a number with an optional known unit
   */
  def apply(text: String): Distance = {
    if (text == null) throw new IllegalArgumentException("Distance text is null")
    text match {
      case DistancePattern(number, unitName) =>
        val value = number.toDouble
        if (unitName == null || unitName.trim.isEmpty) new Distance(value, None)
        else apply(value, unitName)
      case _ =>
        throw new IllegalArgumentException(s"Cannot parse distance: '$text'")
    }
  }

  /**
   * value (in unit) expressed in the base unit of kind: meters for LINEAR, radians for ANGULAR.
   */
  private def toBase(value: Double, unit: MeasureUnit, kind: Int): Double = {
    val base = value * unit.getUnitToBaseFactor
    (unit.getUnitType, kind) match {
      case (from, to) if from == to => base
      case (MeasureUnit.ANGULAR, MeasureUnit.LINEAR) => base * EquatorialRadiusMeters
      case (MeasureUnit.LINEAR, MeasureUnit.ANGULAR) => base / EquatorialRadiusMeters
      case _ => throw new IllegalArgumentException(s"Cannot convert $unit to a distance")
    }
  }

  private def convert(value: Double, from: MeasureUnit, to: MeasureUnit): Double = {
    if (to == null) throw new IllegalArgumentException("The spatial reference has no unit")
    if (from.getUnitType == to.getUnitType) value * from.getConversionFactor(to)
    else toBase(value, from, to.getUnitType) / to.getUnitToBaseFactor
  }
}
