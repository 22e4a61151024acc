package com.esri.arcgis.gae.op.join

import com.esri.arcgis.gae.rdd.FeatureMetadata
import com.esri.arcgis.gae.util.NumberUtil
import com.esri.arcgis.gae.util.SchemaUtil
import com.esri.arcgis.gae.{Feature, FeatureSchema}
import com.esri.arcgis.gae.util.GPUtil._
import com.esri.arcgis.gae.op.expr.{GenericFunctionalExpression => FunctionalExpression}
import com.esri.arcgis.gae.MissingFieldsException
import org.apache.spark.sql.types._
import org.json4s.{CustomSerializer, DefaultFormats, _}
import org.json4s.jackson.JsonMethods._

import scala.util.parsing.combinator.RegexParsers
import scala.util.{Failure, Success, Try}

trait AttributeRelationshipTest extends Serializable {

  def canUseKeyBy: Boolean

  def targetKey(targetAttributes: Feature): Any

  def joinKey(joinAttributes: Feature): Any

  def test(targetAttributes: Feature, joinAttributes: Feature): Boolean

}

/**
  * Defines an attribute relationship between a target feature and a join feature.
  */
trait AttributeRelationship extends Relationship {

  override val dimension = Relationship.Dimension.Attribute

  /**
    * Compiles this relationship for the given schemas.
    *
    * @param targetSchema target schema
    * @param joinSchema   join schema
    * @return compiled relationship test
    */
  def makeTest(targetSchema: FeatureSchema, joinSchema: FeatureSchema): AttributeRelationshipTest

}

/**
  * Defines a generic test between a field of a target feature and a field of a join feature.
  *
  * @param targetField target field
  * @param joinField   join field
  * @param operator    comparison operator
  */
case class GenericAttributeRelationship(targetField: String, joinField: String,
                                        operator: AttributeRelationship.Operator) extends AttributeRelationship {

  import AttributeRelationship.{Operator, canCompare}

  class SimpleAttributeRelationshipTest(targetIndex: Int, joinIndex: Int,
                                        operator: Operator) extends AttributeRelationshipTest {

    import Operator._

    /**
     * Only equality can be keyed: for Equal, test is true exactly when targetKey equals joinKey,
     * so pairs can be matched by grouping on the key values instead of testing every pair.
     */
    def canUseKeyBy: Boolean = operator match {
      case Equal => true
      case _ => false
    }

    def targetKey(targetAttributes: Feature): Any = targetAttributes(targetIndex)

    def joinKey(joinAttributes: Feature): Any = joinAttributes(joinIndex)

    private val testOp: (Feature, Feature) => Boolean = operator match {
      case Equal => (targetAttributes: Feature, joinAttributes: Feature) => targetAttributes(targetIndex) == joinAttributes(joinIndex)
      case NotEqual => (targetAttributes: Feature, joinAttributes: Feature) => targetAttributes(targetIndex) != joinAttributes(joinIndex)
    }

    private def compare(a: Any, b: Any): Int = (a, b) match {
      case (aStr: String, bStr: String) => aStr.compareTo(bStr)
      case _ => NumberUtil.toDouble(a).compareTo(NumberUtil.toDouble(b))
    }

    def apply(targetAttributes: Feature, joinAttributes: Feature): Boolean = testOp(targetAttributes, joinAttributes)

    def test(targetAttributes: Feature, joinAttributes: Feature): Boolean = testOp(targetAttributes, joinAttributes)

  }

  def makeTest(targetSchema: FeatureSchema, joinSchema: FeatureSchema): AttributeRelationshipTest = {
    val targetIndex = targetSchema.attributeIndex(targetField)
    val joinIndex = joinSchema.attributeIndex(joinField)
    new SimpleAttributeRelationshipTest(targetIndex, joinIndex, operator)
  }

  def validate(targetMetadata: FeatureMetadata, joinMetadata: FeatureMetadata): Try[Relationship] = {
    // Check that both schemas have the fields used in this relationship and that they are comparable
    val targetSchema = targetMetadata.schema
    val joinSchema = joinMetadata.schema
    val targetIndex = fieldIndex(targetSchema, targetField)
    val joinIndex = fieldIndex(joinSchema, joinField)
    // The target field is checked first, so when both fields are missing only the target one is
    // reported.
    if (targetIndex < 0) Failure(new MissingFieldsException(targetField :: Nil, Some("target")))
    else if (joinIndex < 0) Failure(new MissingFieldsException(joinField :: Nil, Some("join")))
    else {
      // Identical types always compare, and any two numeric types do too (integer against double
      // passes), but string against integer fails.
      if (canCompare(targetSchema(targetIndex).dataType, joinSchema(joinIndex).dataType, operator)) Success(this)
      else Failure(new InvalidRelationshipException(Relationship.Dimension.Attribute,
        operator.toString, targetSchema(targetIndex).dataType.simpleString, joinSchema(joinIndex).dataType.simpleString))
    }
  }

  override def toString(): String = s"AttributeRelationship($targetField,$joinField,$operator)"

}

/**
  * Defines a relationship with an attribute expression.
  *
  * @param expression boolean expression
  */
case class ExpressionRelationship(expression: String) extends AttributeRelationship {

  class ExpressionRelationshipTest(predicate: (Feature, Feature) => Boolean) extends AttributeRelationshipTest {

    def canUseKeyBy: Boolean = false

    /**
     * The key methods always throw here; since canUseKeyBy is false, callers must fall back to
     * test.
     */
    def targetKey(targetAttributes: Feature): Any = throw new UnsupportedOperationException

    def joinKey(joinAttributes: Feature): Any = throw new UnsupportedOperationException

    def test(targetAttributes: Feature, joinAttributes: Feature): Boolean = predicate(targetAttributes, joinAttributes)

  }

  def makeTest(targetSchema: FeatureSchema, joinSchema: FeatureSchema): AttributeRelationshipTest = {
    new ExpressionRelationshipTest(FunctionalExpression.joinPredicate(targetSchema, joinSchema, expression))
  }

  /**
   * The predicate is compiled only to surface errors and then discarded; makeTest compiles it
   * again.
   */
  def validate(targetMetadata: FeatureMetadata, joinMetadata: FeatureMetadata): Try[Relationship] = {
    Try {
      val targetSchema = SchemaUtil.featureMetadataToFeatureSchema(targetMetadata)
      val joinSchema = SchemaUtil.featureMetadataToFeatureSchema(joinMetadata)
      // This will throw an exception if the expression is not valid
      FunctionalExpression.joinPredicate(targetSchema, joinSchema, expression)
      this
    }
  }

}

object AttributeRelationship extends Serializable {

  object Operator extends Enumeration {
    val Equal, NotEqual = Value
  }
  type Operator = Operator.Value

  import Operator._

  object Source extends Enumeration {
    val Target, Join = Value
  }
  type Source = Source.Value

  import Source._

  private object operatorSerializer extends CustomSerializer[Operator](format => ( {
    // Only the string "equal" is read back; serializing lower-cases the enumeration name, so Equal
    // is written as "equal".
    case JString(s) if s == "equal" => Equal
  }, {
    case x: Operator => JString(x.toString.toLowerCase)
  }
  ))

  case class AttributeFQN(source: Source, name: String)

  case class Relationship(targetField: String, joinField: String, operator: Operator)

  private object Parser extends RegexParsers {

    def operator: Parser[Operator] = "=" ^^^ Equal

    def source: Parser[Source] = "target" ^^^ Target | "join" ^^^ Join

    /**
     * The name must start with a letter or underscore and have at least one more character after
     * it, so "target.ab" parses but "target.a" does not.
     */
    def attributeFQN: Parser[AttributeFQN] = (source ~ "." ~ "[a-zA-Z_][a-zA-Z_0-9]+".r ^^ {
      case source ~ "." ~ name => AttributeFQN(source, name)
    }
      | source ~ ("[" ~ "\"" ~> "[a-zA-Z_][a-zA-Z_0-9 ]+".r <~ "\"" ~ "]") ^^ {
      case source ~ name => AttributeFQN(source, name)
    })

    def relationship: Parser[Relationship] = attributeFQN ~ operator ~ attributeFQN ^^ {
      // The two sides may be written in either order; the result always has the target field first
      // and the join field second.
      case AttributeFQN(Target, targetField) ~ op ~ AttributeFQN(Join, joinField) => Relationship(targetField, joinField, op)
      case AttributeFQN(Join, joinField) ~ op ~ AttributeFQN(Target, targetField) => Relationship(targetField, joinField, op)
      // Two fields from the same side are rejected by throwing from inside the parser action, so
      // this exception escapes parseAll directly rather than coming back as a NoSuccess.
      case AttributeFQN(source1, _) ~ _ ~ AttributeFQN(source2, _) if source1 == source2 =>
        throw new IllegalArgumentException("Attribute relationship must have a target field and a join field")
    }

    /**
     * "and" matches in any letter case, so "target.a = join.b AND join.c = target.d" yields two
     * relationships.
     */
    def relationships: Parser[Seq[Relationship]] = (relationship ~ ("(?i)and".r ~ relationship).*) ^^ {
      case ~(rel1, rest) =>
        rel1 +: rest.map(_._2)
    }

    /**
     * parseAll requires the whole clause to be consumed, so any trailing text makes the clause
     * invalid.
     */
    def parseRelationships(clause: String): Seq[Relationship] = parseAll(relationships, clause) match {
      case Success(result, _) => result
      case failure: NoSuccess =>
        throw new IllegalArgumentException(s"Invalid relationship clause: '$clause': $failure")
    }

  }

  def parseRelationshipClause(clause: String): Seq[AttributeRelationship] = {
    // This will throw an exception if the relationship clause is not valid
    Parser.parseRelationships(clause) map { r =>
      GenericAttributeRelationship(r.targetField, r.joinField, r.operator)
    }
  }

  def parseRelationshipJson(json: String): Seq[AttributeRelationship] = {
    implicit val formats = DefaultFormats + operatorSerializer
    // The JSON must be an array of objects with targetField, joinField and operator keys, the
    // operator as a string.
    parse(json).extract[Seq[Relationship]] map { r =>
      GenericAttributeRelationship(r.targetField, r.joinField, r.operator)
    }
  }

  /**
    * Parses a relationship definition into a sequence of attribute relationships.
    *
    * @param str relationship definition as a JSON array or as a relationship clause
    * @return sequence of attribute relationships
    */
  def apply(str: String): Seq[AttributeRelationship] = {
    // Leading whitespace is ignored, so input whose first non-blank character is "[" is read as
    // JSON and anything else as a clause.
    if (str.trim.startsWith("[")) parseRelationshipJson(str)
    else parseRelationshipClause(str)
  }

  /**
    * Determines if the two types can be compared using the given operator.
    *
    * @param type1    input type
    * @param type2    input type
    * @param operator comparison operator
    * @return true if the two data types are comparable, false otherwise
    */
  def canCompare(type1: DataType, type2: DataType, operator: Operator): Boolean = (type1, type2, operator) match {
    // Type equality is checked first, so matching non-numeric types such as two strings are
    // accepted.
    case (t1, t2, _) if t1 == t2 => true
    case (t1: NumericType, t2: NumericType, _) => true
    case _ => false
  }

}
