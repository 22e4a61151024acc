/*
 * Folds feature attribute values, or geometry lengths and areas, into summary statistics: counts,
 * sums, extremes, ranges, means, variances and standard deviations. Each accumulator is seeded by
 * init with a first feature, fed more features through add, combined with a partial result from
 * another accumulator via merge, and read through getResult. copy builds a new accumulator of the
 * same class carrying the same running state. merge casts or matches on the other accumulator's
 * class, so partials are combined only with their own kind. Field-based statistics ignore null
 * field values.
 */
package com.esri.arcgis.gae.stat

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.geometry.GeometryType
import com.esri.arcgis.gae.util.NumberUtil
import com.esri.core.geometry.Geometry

/**
 * Non-public API, may change.
 */
sealed private[gae] trait SummaryStatisticAccumulator extends Serializable {

  /**
   * Seeds the accumulator with its first feature; every implementation shown simply delegates to
   * add.
   */
  def init(f: Feature, weight: Double = 1.0): Unit

  def add(f: Feature, weight: Double = 1.0): Unit

  /**
   * Folds another accumulator's running state into this one; a mismatched class raises
   * IllegalArgumentException, or ClassCastException where asInstanceOf is used.
   */
  def merge(other: SummaryStatisticAccumulator): Unit

  def copy(): SummaryStatisticAccumulator

  /**
   * Typed Any because a statistic may yield null when nothing was counted, or a value whose type
   * comes from the field.
   */
  def getResult: Any
}

/**
 * Counts features regardless of field values, each feature adding its weight.
 */
class RecordCountStatistic extends SummaryStatisticAccumulator {
  var count = 0.0
  override def init(f: Feature, weight: Double = 1.0): Unit = {
    this.add(f, weight)
  }
  override def merge(other: SummaryStatisticAccumulator): Unit = {
    // asInstanceOf throws ClassCastException if other is not a RecordCountStatistic.
    this.count += other.asInstanceOf[RecordCountStatistic].count
  }
  override def add(f: Feature, weight: Double = 1.0): Unit = {
    count += weight
  }
  override def getResult = count
  override def copy() = {
    val clone = new RecordCountStatistic
    clone.count = this.count
    clone
  }
}

/**
 * Like RecordCountStatistic but adds weight only when the field value is non-null, so an all-null
 * input yields 0.0 rather than null.
 */
class CountNotNullStatistic(fieldIndex: Int) extends SummaryStatisticAccumulator {
  var count = 0.0
  override def init(f: Feature, weight: Double = 1.0): Unit = {
    add(f, weight)
  }
  override def merge(other: SummaryStatisticAccumulator): Unit = {
    count += other.asInstanceOf[CountNotNullStatistic].count
  }
  override def add(f: Feature, weight: Double = 1.0): Unit = {
    if (f(fieldIndex) != null){ count += weight }
  }
  override def getResult = count
  override def copy() = {
    val clone = new CountNotNullStatistic(fieldIndex)
    clone.count = this.count
    clone
  }
}

class SumStatistic(fieldIndex: Int) extends SummaryStatisticAccumulator {
  var sum = 0.0
  /**
   * Separates a true sum of zero from having seen no non-null values, which getResult reports as
   * null.
   */
  var hasValue = false
  override def init(f: Feature, weight: Double = 1.0): Unit = {
    this.add(f, weight)
  }
  override def merge(other: SummaryStatisticAccumulator): Unit = {
    other match {
      case o: SumStatistic =>
        this.sum += o.sum
        // OR-ing keeps hasValue true if either side saw a value, so merging with an empty partial
        // leaves the result unchanged.
        this.hasValue |= o.hasValue
      case _ => throw new IllegalArgumentException("other")
    }
  }
  override def add(f: Feature, weight: Double = 1.0): Unit = {
    if (f(fieldIndex) != null){
      // Each value is scaled by its weight, e.g. value 4 with weight 2.5 adds 10.0.
      sum += NumberUtil.toDouble(f(fieldIndex)) * weight
      hasValue = true
    }
  }
  override def getResult: Any = {
    if (hasValue) sum else null
  }
  override def copy() = {
    val clone = new SumStatistic(fieldIndex)
    clone.sum = this.sum
    clone.hasValue= this.hasValue
    clone
  }
}

class SumOfSquaresStatistic(fieldIndex: Int) extends SummaryStatisticAccumulator {
  var squaredSum = 0.0
  var hasValue = false
  override def init(f: Feature, weight: Double = 1.0): Unit = {
    this.add(f, weight)
  }
  override def merge(other: SummaryStatisticAccumulator): Unit = {
    other match {
      case o: SumOfSquaresStatistic =>
        this.squaredSum += o.squaredSum
        this.hasValue |= o.hasValue
      case _ => throw new IllegalArgumentException("other")
    }
  }
  override def add(f: Feature, weight: Double = 1.0): Unit = {
    if (f(fieldIndex) != null){
      val value = NumberUtil.toDouble(f(fieldIndex))
      // Weight multiplies the squared value, e.g. value 3 with weight 2 adds 18.0.
      squaredSum += value * value * weight
      hasValue = true
    }
  }
  override def getResult: Any = {
    if (hasValue) squaredSum else null
  }
  override def copy() = {
    val clone = new SumOfSquaresStatistic(fieldIndex)
    clone.squaredSum = this.squaredSum
    clone.hasValue= this.hasValue
    clone
  }
}

class MinStatistic(fieldIndex: Int) extends SummaryStatisticAccumulator {
  /**
   * Starts as null and holds whatever SummaryUtil.minMaintainType returns, so the result keeps the
   * field's own type rather than becoming a Double.
   */
  var min: Any = null
  override def init(f: Feature, weight: Double = 1.0): Unit = {
    // Passing 1.0 makes no difference, since add ignores weight.
    this.add(f, 1.0) // weight not relevant
  }
  override def merge(other: SummaryStatisticAccumulator): Unit = {
    other match {
      // Merges with an empty partial still go through minMaintainType, with o.min possibly null.
      case o: MinStatistic => this.min = SummaryUtil.minMaintainType(this.min, o.min)
      case _ => throw new IllegalArgumentException("other")
    }
  }
  override def add(f: Feature, weight: Double = 1.0): Unit = {
    if (f(fieldIndex) != null){
      min = SummaryUtil.minMaintainType(min, f(fieldIndex))
    }
  }
  override def getResult: Any = {
    min
  }
  override def copy() = {
    val clone = new MinStatistic(fieldIndex)
    clone.min = this.min
    clone
  }
}

class WeightedMin(fieldIndex: Int) extends SummaryStatisticAccumulator {
  var hasValue = false
  /**
   * The large starting value is never reported on its own, since hasValue gates both comparisons
   * and getResult.
   */
  var cumuMin = 9.9E99
  override def init(ft: Feature, weight: Double = 1.0): Unit = {
    this.add(ft, weight)
  }
  override def merge(other: SummaryStatisticAccumulator): Unit = {
    other match {
      case that: WeightedMin =>
        // Takes the other side's minimum only if it has one and this side is empty or larger.
        if (that.hasValue && (!hasValue ||  that.cumuMin < this.cumuMin)) {
          this.cumuMin = that.cumuMin
          this.hasValue = true
        }
      case _ =>
        throw new IllegalArgumentException(other.getClass.getSimpleName)
    }
  }
  override def add(ft: Feature, weight: Double = 1.0): Unit = {
    val term = ft(fieldIndex)
    if (term != null){
      // Compares value times weight, e.g. value 3 with weight 2 gives 6 and value -1 with weight 4
      // gives -4, so the result is -4.
      val wtd = weight * NumberUtil.toDouble(term)
      if (!hasValue || (wtd < cumuMin)) {
        cumuMin = wtd
        hasValue = true
      }
    }
  }
  override def getResult: Any = {
    if (hasValue) cumuMin else null
  }
  override def copy() = {
    val clone = new WeightedMin(fieldIndex)
    clone.cumuMin = this.cumuMin
    clone.hasValue = this.hasValue
    clone
  }
}

class MaxStatistic(fieldIndex: Int) extends SummaryStatisticAccumulator {
  /**
   * Mirror of MinStatistic: starts null and keeps the field's type through
   * SummaryUtil.maxMaintainType.
   */
  var max: Any = null
  override def init(f: Feature, weight: Double = 1.0): Unit = {
    this.add(f, 1.0) // weight not relevant
  }
  override def merge(other: SummaryStatisticAccumulator): Unit = {
    other match {
      case o: MaxStatistic => this.max = SummaryUtil.maxMaintainType(this.max, o.max)
      case _ => throw new IllegalArgumentException("other")
    }
  }
  override def add(f: Feature, weight: Double = 1.0): Unit = {
    if (f(fieldIndex) != null){
      max = SummaryUtil.maxMaintainType(max, f(fieldIndex))
    }
  }
  override def getResult: Any = {
    max
  }
  override def copy() = {
    val clone = new MaxStatistic(fieldIndex)
    clone.max = this.max
    clone
  }
}

class WeightedMax(fieldIndex: Int) extends SummaryStatisticAccumulator {
  var hasValue = false
  /**
   * Mirror of WeightedMin's sentinel, gated by hasValue in the same way.
   */
  var cumuMax = -9.9E99
  override def init(ft: Feature, weight: Double = 1.0): Unit = {
    this.add(ft, weight)
  }
  override def merge(other: SummaryStatisticAccumulator): Unit = {
    other match {
      case that: WeightedMax =>
        if (that.hasValue && (!hasValue || (that.cumuMax > this.cumuMax))) {
          this.cumuMax = that.cumuMax
          this.hasValue = true
        }
      case _ =>
        throw new IllegalArgumentException(other.getClass.getSimpleName)
    }
  }
  override def add(ft: Feature, weight: Double = 1.0): Unit = {
    val term = ft(fieldIndex)
    if (term != null){
      val wtd = weight * NumberUtil.toDouble(term)
      // The first weighted value always replaces the sentinel; later ones replace it only when
      // strictly larger.
      if (!hasValue || (wtd > cumuMax)) {
        cumuMax = wtd
        hasValue = true
      }
    }
  }
  override def getResult: Any = {
    if (hasValue) cumuMax else null
  }
  override def copy() = {
    val clone = new WeightedMax(fieldIndex)
    clone.cumuMax = this.cumuMax
    clone.hasValue = this.hasValue
    clone
  }
}

/**
 * Tracks type-preserving min and max together so merged partials combine their extremes before the
 * difference is taken.
 */
class RangeStatistic(fieldIndex: Int) extends SummaryStatisticAccumulator {
  var min: Any = null
  var max: Any = null
  override def init(f: Feature, weight: Double = 1.0): Unit = {
    this.add(f, 1.0) // weight not relevant
  }
  override def merge(other: SummaryStatisticAccumulator): Unit = {
    other match {
      case o: RangeStatistic =>
        min = SummaryUtil.minMaintainType(min, o.min)
        max = SummaryUtil.maxMaintainType(max, o.max)
      case _ => throw new IllegalArgumentException("other")
    }
  }
  override def add(f: Feature, weight: Double = 1.0): Unit = {
    if (f(fieldIndex) != null){
      min = SummaryUtil.minMaintainType(min, f(fieldIndex))
      max = SummaryUtil.maxMaintainType(max, f(fieldIndex))
    }
  }
  override def getResult: Any = {
    // The subtraction is left to SummaryUtil.subtractMaintainType, which receives both extremes as
    // they are, null included when no value was seen.
    SummaryUtil.subtractMaintainType(max, min)
  }
  override def copy() = {
    val clone = new RangeStatistic(fieldIndex)
    clone.min = this.min
    clone.max = this.max
    clone
  }
}

/**
 * Range over weighted values: values 2 (weight 1) and 9 (weight 0.5) give 2 and 4.5, so the result
 * is 2.5.
 */
class WeightedRange(fieldIndex: Int) extends SummaryStatisticAccumulator {
  var hasValue = false
  var cumuMin = 9.9E99
  var cumuMax = -9.9E99
  override def init(ft: Feature, weight: Double = 1.0): Unit = {
    this.add(ft, weight)
  }
  override def merge(other: SummaryStatisticAccumulator): Unit = {
    other match {
      case that: WeightedRange =>
        if (that.hasValue) {
          // When this side is empty its sentinels are overwritten outright, so they never leak
          // into the result.
          if (!hasValue || (that.cumuMin < cumuMin)) cumuMin = that.cumuMin
          if (!hasValue || (that.cumuMax > cumuMax)) cumuMax = that.cumuMax
          hasValue = true
        }
      case _ =>
        throw new IllegalArgumentException(other.getClass.getSimpleName)
    }
  }
  override def add(ft: Feature, weight: Double = 1.0): Unit = {
    val term = ft(fieldIndex)
    if (term != null){
      val wtd = weight * NumberUtil.toDouble(term)
      // A single value sets both ends, giving a range of 0.0.
      if (!hasValue || (wtd < cumuMin)) cumuMin = wtd
      if (!hasValue || (wtd > cumuMax)) cumuMax = wtd
      hasValue = true
    }
  }
  override def getResult: Any = {
    if (hasValue) cumuMax - cumuMin else null
  }
  override def copy() = {
    val clone = new WeightedRange(fieldIndex)
    clone.cumuMin = this.cumuMin
    clone.cumuMax = this.cumuMax
    clone.hasValue = this.hasValue
    clone
  }
}

/**
 * Weighted mean: sum holds value times weight and count holds total weight.
 */
class MeanStatistic(fieldIndex: Int) extends SummaryStatisticAccumulator {
  var count = 0.0
  var sum = 0.0
  override def init(f: Feature, weight: Double = 1.0): Unit = {
    this.add(f, weight)
  }
  override def merge(other: SummaryStatisticAccumulator): Unit = {
    other match {
      case o: MeanStatistic =>
        this.count += o.count
        this.sum += o.sum
      case _ => throw new IllegalArgumentException("other")
    }
  }
  override def add(f: Feature, weight: Double = 1.0): Unit = {
    if (f(fieldIndex) != null){
      // Only non-null values add weight, so nulls do not pull the mean toward zero.
      count += weight
      sum += NumberUtil.toDouble(f(fieldIndex)) * weight
    }
  }
  override def getResult: Any = {
    // Values 10 (weight 1) and 20 (weight 3) give sum 70 and count 4, so 17.5; zero total weight
    // gives null.
    if (count == 0) null else sum / count
  }
  override def copy() = {
    val clone = new MeanStatistic(fieldIndex)
    clone.count = this.count
    clone.sum = this.sum
    clone
  }
}

/**
 * Shares the population accumulator's state and changes only the divisor, to count minus one.
 */
class VarianceStatisticSample(fieldIndex: Int) extends VarianceStatisticPopulation(fieldIndex) {
  override def copy() = {
    val clone = new VarianceStatisticSample(fieldIndex)
    this.sync(clone)
    clone
  }
  /**
   * getResult runs only when count exceeds 1, so this divisor is at least 1.
   */
  protected override def finalDenom: Double = count - 1
}

/**
 * Square root of the sample variance, null when the variance is null.
 */
class StandardDeviationStatisticSample(fieldIndex: Int) extends VarianceStatisticSample(fieldIndex) {
  override def getResult: Any = {
    super.getResult match {
      case variance: Double => Math.sqrt(variance)
      case _ => null
    }
  }
  override def copy() = {
    val clone = new StandardDeviationStatisticSample(fieldIndex)
    this.sync(clone)
    clone
  }
}

/**
 * Keeps count, sum and sum of squares so partials merge by plain addition, then applies the
 * shortcut formula once at the end.
 */
class VarianceStatisticPopulation(fieldIndex: Int) extends SummaryStatisticAccumulator {
  var count = 0.0
  var sum = 0.0
  var sumOfSquares = 0.0
  override def init(f: Feature, weight: Double = 1.0): Unit = {
    this.add(f, weight)
  }
  override def merge(other: SummaryStatisticAccumulator): Unit = {
    other match {
      // Matching on the base class also accepts the sample and standard-deviation subclasses,
      // since they share the same three fields.
      case o: VarianceStatisticPopulation =>
        this.count += o.count
        this.sum += o.sum
        this.sumOfSquares += o.sumOfSquares
      case _ => throw new IllegalArgumentException("other")
    }
  }
  override def add(f: Feature, weight: Double = 1.0): Unit = {
    if (f(fieldIndex) != null){
      // Only unit weight is accepted; init passes its weight through, so a weighted first feature
      // throws as well.
      if (weight != 1) throw new IllegalArgumentException("weighted variance not supported")
      val dblValue = NumberUtil.toDouble(f(fieldIndex))
      count += weight
      sum += dblValue
      sumOfSquares += (dblValue * dblValue)
    }
  }
  override def getResult: Any = {
    // Returns null for one value or none. Values 1, 2, 3 give sum 6 and sum of squares 14, so 14 -
    // 36/3 = 2, divided by 3 here or by 2 in the sample subclass.
    if (count <= 1) null else {
      val result = (sumOfSquares - ((sum*sum)/count)) / this.finalDenom
      // Floating-point cancellation can push the difference slightly below zero; clamping keeps
      // the square root in the subclasses defined.
      if (result < 0) 0.0 else result
    }
  }
  override def copy() = {
    val clone = new VarianceStatisticPopulation(fieldIndex)
    this.sync(clone)
    clone
  }
  protected def finalDenom: Double = count

  /**
   * Subclasses call this from their own copy so the clone keeps their getResult and finalDenom
   * while sharing the three running totals.
   */
  protected def sync(clone: VarianceStatisticPopulation): Unit = {
    clone.count = this.count
    clone.sum = this.sum
    clone.sumOfSquares = this.sumOfSquares
  }
}

class StandardDeviationStatisticPopulation(fieldIndex: Int) extends VarianceStatisticPopulation(fieldIndex) {
  override def getResult: Any = {
    super.getResult match {
      case variance: Double => Math.sqrt(variance)
      case _ => null
    }
  }
  override def copy() = {
    val clone = new StandardDeviationStatisticPopulation(fieldIndex)
    this.sync(clone)
    clone
  }
}

/**
 * Keeps the first non-null value seen; which value that is depends on the order of add and merge
 * calls.
 */
class AnyNotNullStatistic(fieldIndex: Int)  extends SummaryStatisticAccumulator {
  var value: Any = null
  override def init(f: Feature, weight: Double = 1.0): Unit = {
    this.add(f, 1.0) // weight not relevant
  }
  override def merge(other: SummaryStatisticAccumulator): Unit = {
    other match {
      // This side's value wins whenever it is set; the other's is taken only if this side has
      // none.
      case that: AnyNotNullStatistic => if (this.value == null) this.value = that.value
      case _ => throw new IllegalArgumentException("other")
    }
  }
  override def add(f: Feature, weight: Double = 1.0): Unit = {
    // A null field value leaves value null, so the next feature gets its chance.
    if (this.value == null) this.value = f(fieldIndex)
  }
  override def getResult: Any = {
    value
  }
  override def copy() = {
    val clone = new AnyNotNullStatistic(fieldIndex)
    clone.value = this.value
    clone
  }
}

/**
 * Sums a geometry measure instead of a field: weight per point, weighted 2D length per polyline,
 * weighted 2D area per polygon.
 */
class SumShapeStatistic() extends SummaryStatisticAccumulator {
  var measure = 0.0
  override def init(f: Feature, weight: Double = 1.0): Unit = {
    this.add(f, weight)
  }
  override def merge(other: SummaryStatisticAccumulator): Unit = {
    this.measure += other.asInstanceOf[SumShapeStatistic].measure
  }
  override def getResult: Double = measure
  override def add(ft: Feature, weight: Double = 1.0): Unit = {
    // Features without geometry add nothing.
    if (ft.geometry != null) {
      ft.geometry.getType match {
        case GeometryType.Point =>
          measure += weight
        case GeometryType.Polyline =>
          measure += weight * ft.geometry.calculateLength2D()
        case GeometryType.Polygon =>
          measure += weight * ft.geometry.calculateArea2D()
        // Any other geometry type stops the accumulation with a RuntimeException naming the type.
        case x: Geometry.Type => throw new RuntimeException(s"unimplemented $x")
      }
    }
  }
  override def copy(): SumShapeStatistic = {
    val clone = new SumShapeStatistic
    clone.measure = this.measure
    clone
  }
}
