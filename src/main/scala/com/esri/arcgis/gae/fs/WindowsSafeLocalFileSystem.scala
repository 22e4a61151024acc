/*
 * Provides a Hadoop local file system whose raw layer turns paths that carry a URI authority into
 * "//authority/path" files, so UNC-style paths keep their host part. addToConfiguration registers
 * the class for the "file" and "null" schemes, so Hadoop's scheme lookup creates this class for
 * those paths.
 */
package com.esri.arcgis.gae.fs

import java.io.File

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{LocalFileSystem, Path, RawLocalFileSystem}

/** LocalFileSystem that keeps the URI authority of a path, e.g. for Windows UNC paths */
class WindowsSafeLocalFileSystem extends LocalFileSystem(new WindowsSafeLocalFileSystem.RawImpl) {

  override def initialize(name: java.net.URI, conf: Configuration): Unit = {
    // Initializes the wrapped raw file system only once, while it has no configuration yet.
    if (fs.getConf == null) {
      fs.initialize(name, conf)
    }
    val scheme = name.getScheme
    // When the requested scheme differs from the raw file system's scheme, it is stored in
    // swapScheme so the filter layer can translate paths between the two.
    if (scheme != fs.getUri.getScheme) swapScheme = scheme
  }

}

object WindowsSafeLocalFileSystem {

  /** Add this implementation to Hadoop configuration under fs.null.impl and fs.file.impl properties */
  def addToConfiguration(configuration: Configuration): Unit = {
    configuration.set("fs.null.impl", "com.esri.arcgis.gae.fs.WindowsSafeLocalFileSystem")
    configuration.set("fs.file.impl", "com.esri.arcgis.gae.fs.WindowsSafeLocalFileSystem")
  }

  class RawImpl extends RawLocalFileSystem {
    override def pathToFile(path: Path): File = {
      var retPath = path
      // Relative paths are first resolved against the working directory, so the URI below is
      // absolute.
      if (!retPath.isAbsolute) {
        retPath = new Path(getWorkingDirectory, retPath)
      }
      val uri = retPath.toUri
      val pathString = if (uri.getAuthority == null) uri.getPath else s"//${uri.getAuthority}${uri.getPath}"
      new File(pathString)
    }
  }

}
