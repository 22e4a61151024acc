package com.esri.arcgis.gae.util

import com.esri.arcgis.gae.op.GeometricBufferer.MessageCode
import org.apache.spark.util.AccumulatorV2

import scala.collection.mutable

/**
 * Counts the messages tasks report, each a code with a text. Register it with
 * SparkContext.register before use; on the driver, value gives the count of each distinct message.
 */
class MessageAggregator extends AccumulatorV2[(MessageCode, String), Map[(MessageCode, String), Long]] {

  private val counts = mutable.HashMap.empty[(MessageCode, String), Long]

  override def isZero: Boolean = counts.synchronized(counts.isEmpty)

  override def copy(): MessageAggregator = {
    val other = new MessageAggregator
    counts.synchronized(other.counts ++= counts)
    other
  }

  override def reset(): Unit = counts.synchronized(counts.clear())

  override def add(message: (MessageCode, String)): Unit = counts.synchronized {
    counts(message) = counts.getOrElse(message, 0L) + 1L
  }

  def +=(message: (MessageCode, String)): Unit = add(message)

  override def merge(other: AccumulatorV2[(MessageCode, String), Map[(MessageCode, String), Long]]): Unit = {
    val otherCounts = other.value
    counts.synchronized {
      otherCounts.foreach { case (message, count) =>
        counts(message) = counts.getOrElse(message, 0L) + count
      }
    }
  }

  override def value: Map[(MessageCode, String), Long] = counts.synchronized(counts.toMap)
}

object MessageAggregator {

  type AccumulableType = MessageAggregator
}
