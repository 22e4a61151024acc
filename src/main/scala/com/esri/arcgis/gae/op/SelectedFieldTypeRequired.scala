/*
 * Parameterless error case whose fixed message limits selected fields to two numeric types.
 */
package com.esri.arcgis.gae.op

case class SelectedFieldTypeRequired() extends SimilaritySearchException("Selected Field type is required to be Integer, Double")
