package com.esri.arcgis.gae.util

/**
 * Yields get(x, y) for each cell of [0, width) x [0, height) for which keep(x, y) holds, x varying
 * fastest. Cells are visited lazily, only as the iterator advances, so a subclass may use its own
 * fields in keep and get.
 */
abstract class Range2DIterator[T](width: Int, height: Int) extends Range2DIterator.Long[T](0, width, 0, height) {

  def keep(x: Int, y: Int): Boolean

  def get(x: Int, y: Int): T

  final override def keep(x: scala.Long, y: scala.Long): Boolean = keep(x.toInt, y.toInt)

  final override def get(x: scala.Long, y: scala.Long): T = get(x.toInt, y.toInt)
}

object Range2DIterator {

  /**
   * The same over the cells of [x0, x1) x [y0, y1) with Long coordinates.
   */
  abstract class Long[T](x0: scala.Long, x1: scala.Long, y0: scala.Long, y1: scala.Long) extends Iterator[T] {

    def keep(x: scala.Long, y: scala.Long): Boolean

    def get(x: scala.Long, y: scala.Long): T

    // The next cell to test
    private var x = x0
    private var y = y0
    private var fetched = false
    private var nextValue: T = _

    override def hasNext: Boolean = {
      while (!fetched && x0 < x1 && y < y1) {
        if (keep(x, y)) {
          nextValue = get(x, y)
          fetched = true
        }
        x += 1
        if (x >= x1) {
          x = x0
          y += 1
        }
      }
      fetched
    }

    override def next(): T = {
      if (!hasNext) throw new NoSuchElementException("next on empty iterator")
      fetched = false
      val value = nextValue
      nextValue = null.asInstanceOf[T]
      value
    }
  }
}
