package com.esri.arcgis.gae.op.join

import com.esri.arcgis.gae.rdd.{FeatureMetadata, FeatureRDD}
import com.esri.arcgis.gae.stat.SummaryStatistic

/**
  * Represents an RDD of features resulting from the attributes first
  * join of two RDDs of features.
  *
  * Attribute relationship tests that can use a key are combined into a
  * composite key for the RDD of targets and the RDD of joins, and the two
  * keyed RDDs are joined on that key. The remaining tests are applied to the
  * resulting pairs. If no test can use a key, the cartesian product of the
  * two RDDs is filtered by the remaining tests.
  *
  * @param targetFeatures RDD of target features.
  * @param joinFeatures RDD of join features.
  * @param relationships Attribute relationships.
  */
class AttributesFirstJoin private (@transient private val targetFeatures: FeatureRDD,
                                   @transient private val joinFeatures: FeatureRDD,
                                   @transient private val relationships: Seq[AttributeRelationship])
  extends FeatureJoin(targetFeatures, joinFeatures) {

  require(relationships.nonEmpty, "No attribute relationships defined")

  override def group() = {
    // Set up tests and identify which ones can use keyBy from spark
    val keyByTests = relationships.map { relationship => relationship.makeTest(
        FeatureMetadata.toFeatureSchema(targetFeatures.metadata),
        FeatureMetadata.toFeatureSchema(joinFeatures.metadata))
    }.filter(_.canUseKeyBy)

    // The tests that cannot use keyBy
    val disjointTests = relationships.map { relationship => relationship.makeTest(
      FeatureMetadata.toFeatureSchema(targetFeatures.metadata),
      FeatureMetadata.toFeatureSchema(joinFeatures.metadata))
    }.filter(!_.canUseKeyBy)


    // relationships is nonEmpty, so in this branch every test is disjoint and disjointTests is
    // never empty.
    val rdd = if (keyByTests.isEmpty) {
      // If no tests can use keyBy do a cartesian product
      targetFeatures.cartesian(joinFeatures).filter { case (t, j) =>
        // Keep pairs for which every test evaluates to true
        disjointTests.forall(_.test(t, j))
      }
    } else {
      // Key the target and join rdds
      val targetKeys = targetFeatures.keyBy { t =>
        // Create a key as a list from the keys of the keyByTests, e.g. List("a", 3, "b")
        keyByTests.map(test => test.targetKey(t))
      }
      // The join key list is built in the same test order as the target key, so element i of both
      // lists comes from the same test. Keys match only when every element is equal.
      val joinKeys = joinFeatures.keyBy { j =>
        keyByTests.map(test => test.joinKey(j))
      }

      // This is an inner join, so targets with no matching join key drop out. A key shared by m
      // targets and n joins yields m*n pairs.
      targetKeys.join(joinKeys) // join by composite key
        .filter { case (k, (t, j)) =>
        // When other tests exist, a pair passes only if every one of them is true.
        disjointTests.length == 0 || // do not filter if there are no other tests
          disjointTests.forall(_.test(t, j)) // or if tests evaluate to true
      }.map { case (k, (t, j)) => (t, j) } // discard key
    }

    // Create a GroupJoinRDD
    new com.esri.arcgis.gae.rdd.GroupJoinRDD(targetFeatures.gaContext, rdd,
      targetFeatures.metadata,
      joinFeatures.metadata)
  }

  /** Creates an RDD of features containing the target features that met the
    * attribute join criteria.
    */
  override def filter() = group().summarize(Nil)

  /** Creates an RDD of features containing the target features that met the
    * attribute join criteria and the given summary statistics about the join
    * features that matched.
    */
  override def summarize(summaries: Seq[SummaryStatistic]) = group().summarize(summaries)
}

/** Factory for [[com.esri.arcgis.gae.op.join.AttributesFirstJoin]] instances. */
object AttributesFirstJoin {
  def apply(target: FeatureRDD, join: FeatureRDD,
            relationship: FeatureRelationship): AttributesFirstJoin =
    // Throws IllegalArgumentException through the require if relationship has no attributes.
    new AttributesFirstJoin(target.assignIds, join.assignIds, relationship.attributes)
}
