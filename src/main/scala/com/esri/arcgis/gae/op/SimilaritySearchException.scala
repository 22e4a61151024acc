/*
 * Input-validation failures for a similarity search, each a parameterless case class passing its
 * fixed message through the abstract base.
 */
package com.esri.arcgis.gae.op

/**
 * Not sealed: some subclasses live in files of their own. The fixed message becomes getMessage.
 */
abstract class SimilaritySearchException(message: String) extends Exception(message)
/**
 * Case classes without fields compare equal, so any two instances of the same kind are equal.
 */
case class AtleastOneReferenceFeature() extends SimilaritySearchException("At least 1 reference location in the Input Layer to compute results")
case class AtLeastTwoCandidateRecords() extends SimilaritySearchException("Too few records for analysis. This tool requires at least 2 Candidate Features to compute results.")
case class EmptyAttributeOfInterest() extends SimilaritySearchException("Attributes of Interest is Empty")
/**
 * This check belongs to the AttributeProfiles match method, which needs two or more attributes of
 * interest.
 */
case class RequireAtleastTwoAttributeOfInterest() extends SimilaritySearchException("You must provide at least two Attributes Of Interest for the Attribute Profile Match Method.")
case class EmptyNumberOfResults() extends SimilaritySearchException("No results to return. Specify the number of results")
case class NegativeResults() extends SimilaritySearchException("Number of results must be greater than 0")
