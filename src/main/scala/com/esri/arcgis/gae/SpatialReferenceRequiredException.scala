/*
 * Exception with no message or data; only its type carries meaning.
 */
package com.esri.arcgis.gae

case class SpatialReferenceRequiredException() extends Exception
