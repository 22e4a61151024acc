/*
 * Parameterless error case with a fixed message allowing only four field types.
 */
package com.esri.arcgis.gae.op

case class AllFieldTypeRequired() extends SimilaritySearchException("Field type is required to be String, Integer, Double or Date")
