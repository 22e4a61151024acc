/*
 * Turns a formula string into an ExprNode tree using Scala parser combinators. Each precedence
 * level parses one or more operands from the next-tighter level and folds them left to right into
 * binary nodes. Literals become LiteralValue, names become UnresolvedSelectValue, and calls become
 * UnresolvedFunctionReference, all left unresolved. parseExpression runs the loosest rule over the
 * whole input and turns any failure into a ParseException.
 */
package com.esri.arcgis.gae.op.expr

import scala.util.parsing.combinator.RegexParsers

object FunctionalExpressionParser extends RegexParsers {

  lazy val decimalLiteral = """[-+]?(\d+(\.\d*)?|\d*\.\d+)([eE][+-]?\d+)?""".r ^^ {str => LiteralValue(str.toDouble)}
  /**
   * A doubled quote stands for one quote inside the string, and the outer quotes are dropped, so
   * 'it''s' gives LiteralValue("it's").
   */
  lazy val stringLiteral = (""""[^"]*(?:""[^"]*)*"""".r ^^ {str => LiteralValue(str.init.tail.replace("\"\"", "\""))}) |
    ("""'[^']*(?:''[^']*)*'""".r ^^ {str => LiteralValue(str.init.tail.replace("''", "'"))})

  lazy val ident: Parser[String] = """\p{javaJavaIdentifierStart}\p{javaJavaIdentifierPart}*""".r

  /**
   * A lone ident is tried last because it would also match the "a" of "a.b" and succeed, leaving
   * ".b" unread so that parseAll fails.
   */
  lazy val select: Parser[UnresolvedSelectValue] =
    ident ~ "." ~ ident ^^ {
      case from ~ "." ~ value =>
        UnresolvedSelectValue(Some(from), value)
    } |
    ident ~ "[" ~ stringLiteral ~ "]" ^^ {
      // The bracket form allows keys that are not identifiers, so t["my field"] gives
      // UnresolvedSelectValue(Some("t"), "my field").
      case from ~ "[" ~ LiteralValue(value) ~ "]" =>
        UnresolvedSelectValue(Some(from), value.toString)
    } |
    ident ^^ {
      value =>
        UnresolvedSelectValue(None, value)
    }

  lazy val function: Parser[ExprNode] =
    """[a-zA-Z_][a-zA-Z0-9_]+""".r ~ "(" ~ expr ~ ("," ~ expr).* ~ ")" ^^ {
      case name ~ "(" ~ first ~ rest ~ ")" =>
        UnresolvedFunctionReference(name.toLowerCase, first +: (rest map (_._2)))
    }

  // Operator precedence runs from expr (loosest) down to order0 (tightest)
  lazy val expr: Parser[ExprNode] =
    order6 ~ ("""(\|\||or)""".r ~ order6).* ^^ {
      case t ~ ts =>
        // The left fold groups a || b || c as Or(Or(a, b), c).
        ts.foldLeft(t) {(t1, ts1) => ts1 match {
          case ("||" | "or") ~ t2 =>
            Or(t1, t2)
        }}
    }

  lazy val order6: Parser[ExprNode] =
    order5 ~ ("""(&&|and)""".r ~ order5).* ^^ {
      case t ~ ts =>
        ts.foldLeft(t) {(t1, ts1) => ts1 match {
          case ("&&" | "and") ~ t2 =>
            And(t1, t2)
        }}
    }

  lazy val order5: Parser[ExprNode] =
    // "==" comes before "=" in the alternation so "==" is read as one token.
    order4 ~ ("""(==|!=|=|<>)""".r ~ order4).* ^^ {
      case t ~ ts =>
        ts.foldLeft(t) {(t1, ts1) => ts1 match {
          case ("==" | "=") ~ t2 =>
            Equal(t1, t2)
          case ("!=" | "<>") ~ t2 =>
            NotEqual(t1, t2)
        }}
    }

  lazy val order4: Parser[ExprNode] =
    // "<=" and ">=" are listed before "<" and ">" so the two-character operators are not split.
    order3 ~ ("""(<=|<|>=|>)""".r ~ order3).* ^^ {
      case t ~ ts =>
        ts.foldLeft(t) {(t1, ts1) => ts1 match {
          case "<" ~ t2 =>
            LessThan(t1, t2)
          case "<=" ~ t2 =>
            LessThanOrEqual(t1, t2)
          case ">" ~ t2 =>
            GreaterThan(t1, t2)
          case ">=" ~ t2 =>
            GreaterThanOrEqual(t1, t2)
        }}
    }

  lazy val order3: Parser[ExprNode] =
    order2 ~ ("""[+-]""".r ~ order2).* ^^ {
      case t ~ ts =>
        ts.foldLeft(t) {(t1, ts1) => ts1 match {
          case "+" ~ t2 => Add(t1, t2)
          case "-" ~ t2 => Subtract(t1, t2)
        }}
    }

  lazy val order2: Parser[ExprNode] =
    order1 ~ ("""[/*%]""".r ~ order1).* ^^ {
      case t ~ ts =>
        ts.foldLeft(t) {(t1, ts1) => ts1 match {
          case "*" ~ t2 => Multiply(t1, t2)
          case "/" ~ t2 => Divide(t1, t2)
          case "%" ~ t2 => Modulus(t1, t2)
        }}
    }

  /**
   * At most one prefix is allowed, and it sits outside order0, so -2^2 parses as
   * UnaryMinus(Exponent(2, 2)). "not" must end a word, so a name such as "notes" stays a name.
   */
  lazy val order1: Parser[ExprNode] =
    """([+-]|!|not\b)""".r.? ~ order0 ^^ {
      case Some("+") ~ f => UnaryPlus(f)
      case Some("-") ~ f => UnaryMinus(f)
      case Some("!") ~ f => UnaryNot(f)
      case Some("not") ~ f => UnaryNot(f)
      case None ~ f => f
    }

  lazy val order0: Parser[ExprNode] =
    factor ~ ("^" ~ factor).* ^^ {
      case t ~ ts =>
        // Exponents also group from the left, so 2^3^2 gives Exponent(Exponent(2, 3), 2).
        ts.foldLeft(t) {(t1, ts1) =>
          val "^"~t2 = ts1
          Exponent(t1, t2)
        }
    }

  /**
   * function is tried before select so a call such as sum(a) is not read as the bare name "sum".
   */
  lazy val factor: Parser[ExprNode] = "(" ~> expr <~ ")" | function | decimalLiteral | stringLiteral | select

  def parseExpression(expression: String): ExprNode = {
    // parseAll must consume the whole input, and RegexParsers skips whitespace between tokens.
    parseAll(expr, expression) match {
      case Success(result, _) =>
        result
      case Failure(msg, _) =>
        throw ParseException(expression, new Exception(msg))
      case Error(msg, _) =>
        throw ParseException(expression, new Exception(msg))
    }
  }

}
