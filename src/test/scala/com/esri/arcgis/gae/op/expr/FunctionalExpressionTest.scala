/*
 * Checks that text expressions over feature attributes compile into per-feature predicates, and
 * that bad input raises typed errors. Most tests go through eval, which calls
 * GenericFunctionalExpression.featurePredicate on a five-field schema and applies the result to
 * three fixed features. Each expected Seq therefore holds one Boolean per feature, in the order a,
 * b, c. One test instead compiles a parsed tree directly, to check resolved functions and result
 * types.
 */
package com.esri.arcgis.gae.op.expr

import com.esri.arcgis.gae._
import com.esri.arcgis.gae.rdd.FeatureMetadata
import org.apache.spark.sql.types._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class FunctionalExpressionTest {

  private val schema = FeatureMetadata.toFeatureSchema(FeatureMetadata(StructType(Seq(
    StructField("name", StringType), StructField("pop", IntegerType), StructField("area", DoubleType),
    StructField("notes", StringType), StructField("n", IntegerType, nullable = false)))))

  /**
   * Feature b has a null pop, which causes the false results in the numeric tests; no expression
   * here reads geometry or time, so both are null.
   */
  private val features = Seq(
    Feature(Array("a", 10, 2.5, "it's", 1), null, null),
    Feature(Array("b", null, 4.0, "x", 2), null, null),
    Feature(Array("c", 30, 1.0, "x", 3), null, null))

  private def eval(expression: String): Seq[Boolean] =
    features.map(GenericFunctionalExpression.featurePredicate(schema, expression))

  @Test
  def predicatesOnFeatures(): Unit = {
    val (t, f) = (true, false)
    assertEquals(Seq(t, f, t), eval("pop > 15 or name = 'a'"))
    assertEquals(Seq(t, f, f), eval("feature.pop * 2 + n == 21 and area >= 2.5"))
    // A null number is not read as 0: it makes the whole expression null, which is false here
    assertEquals(Seq(t, f, f), eval("not (feature['pop'] > 15)"))
    assertEquals(Seq(t, f, t), eval("pop + 1 != 1"))
    assertEquals(Seq(f, t, t), eval("name <> 'a' && sqrt(area) <= 2"))
    assertEquals(Seq(t, f, f), eval("iif(area > 2, 'big', 'small') == 'big' and when(pop > 20, 'L', pop > 5, 'M', 'S') == 'M'"))
    // Row a: decode gives 1, which is not above max(1, 1.5) = 1.5. Row b: 5 > 2. Row c: 3 is not
    // above 3.
    assertEquals(Seq(f, t, f), eval("decode(name, 'a', 1, 'b', 5, 3) > max(n, 1.5)"))
    // Row a fails at constrain(1, 0, 2) = 1. For c, constrain caps 3 at 2, and -3 % 2 must come
    // out at most 0, so the remainder keeps the dividend's sign (-1).
    assertEquals(Seq(f, t, t), eval("constrain(n, 0, 2) == 2 and -n % 2 <= 0 and abs(-n) ^ 2 >= 4"))
  }

  @Test
  def resolvedFunctionsAndResultTypes(): Unit = {
    val arg = FeatureArgument("feature", schema)
    def compile(expression: ExprNode) = FunctionalExpressionCompiler(expression, Seq(arg), DefaultFunctionProvider, Some(arg))
    // Functions resolved ahead of the compiler keep the field references it resolves in their arguments
    val resolved = FunctionalExpressionParser.parseExpression("iif(n > 1, 'x', 'y') == when(n > 2, 'x', 'y') and " +
      "decode(name, 'a', 1, 2) + constrain(n, 0, 2) + min(n, 2) + max(n, 1) + abs(-n) > log(n) + sin(n) + cos(n) + tan(n) + sqrt(area)")
      .resolveFunctionReferences(DefaultFunctionProvider)
    // For a, both sides of == give 'y', and 5 > 0 + sin 1 + cos 1 + tan 1 + sqrt 2.5 ≈ 4.52. For
    // b, iif gives 'x' but when(2 > 2, ...) gives 'y', so the result is false.
    assertEquals(Seq(true, false, true), features.map(new FeaturePredicate(compile(resolved))))
    // A power is a double, and a remainder takes the wider type of its operands
    val resultType = (expression: String) => compile(FunctionalExpressionParser.parseExpression(expression)).resultType
    assertEquals((AttributeDataType.Float64, AttributeDataType.Float64), (resultType("n ^ 2"), resultType("n % 2.5")))
  }

  @Test
  def namesAndLiteralsAreReadWhole(): Unit = {
    // A name that starts with "not", a quote written twice inside a literal, and leading blanks
    assertEquals(Seq(false, true, true), eval("notes == 'x'"))
    // Two quotes in a row inside a literal stand for one quote, so the literal matches a's notes,
    // it's.
    assertEquals(Seq(true, false, false), eval("notes == 'it''s'"))
    // Double quotes also make a string literal: the results are the negation of the single-quoted
    // test above.
    assertEquals(Seq(true, false, false), eval("not (notes == \"x\")"))
    // Leading blanks stay inside the literal, so ' x' matches no feature.
    assertEquals(Seq(false, false, false), eval("notes == ' x' or notes == \" x\""))
  }

  @Test
  def malformedExpressionsAreReported(): Unit = {
    // fails returns the thrown exception, so each check can test its subclass or its cause.
    def fails(expression: String) = assertThrows(classOf[ExpressionException], () => eval(expression))
    assertTrue(fails("pop > ").isInstanceOf[ParseException])
    assertTrue(fails("(pop > 1").isInstanceOf[ParseException])
    assertTrue(fails("nosuch(pop) > 1").isInstanceOf[FunctionNotFoundException])
    // Type errors come wrapped in an ExpressionException, so the specific error is checked on
    // getCause.
    assertTrue(fails("name + 1 > 2").getCause.isInstanceOf[OperatorTypeException])
    assertTrue(fails("iif(pop, 1, 2) > 1").getCause.isInstanceOf[FunctionArgumentsException])
    assertTrue(fails("pop > 1 and name").getCause.isInstanceOf[OperatorTypeException])
    // An unknown field name raises MissingFieldsException, which is checked directly rather than
    // through fails.
    assertThrows(classOf[MissingFieldsException], () => eval("nope > 1"))
  }
}
