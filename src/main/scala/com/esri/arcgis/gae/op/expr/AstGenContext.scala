/*
 * Resolves a select value to the select AST of its source.
 */
package com.esri.arcgis.gae.op.expr

trait AstGenContext {
  def select(select: SelectValue) = select.from.selectAST
}
