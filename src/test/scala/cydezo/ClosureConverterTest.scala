/*
 * Tests run one tree at a time through ClosureConverter and compare its printed form with expected
 * s-expressions. Generated env and closure names carry a counter, so each test first reads them
 * out of the output with fresh and then splices them into the expected string. The four local
 * symbols are shared by all tests and compared by identity.
 */
package cydezo

import org.junit.Assert.{assertEquals, assertThrows}
import org.junit.Test

import TreeGenerator._

class ClosureConverterTest {

  private val List(w, x, y, z) = List("w", "x", "y", "z").map(new Symbol(_, LocalKind))

  private def convert(tree: Tree): String = ClosureConverter(List(tree)).head.toString

  // Fresh names are numbered across the run, so they are read out of the result in order.
  private def fresh(prefix: String, out: String): List[String] =
    // The regex is the prefix followed by digits; distinct keeps first occurrences in print order,
    // so the nested case yields the outer env before the inner one.
    s"$prefix\\d+".r.findAllIn(out).toList.distinct

  @Test def lambdaBecomesClosureVectorReadingFreeLocalsFromEnv(): Unit = {
    val out = convert(lambda(List(ident(x)), List(slist(global("+"), ident(x), ident(y)))))
    val List(env) = fresh("env", out)
    // The lambda gains the env parameter first, free y is read from slot 1, and slot 0 holds the
    // lambda itself.
    assertEquals(s"(vector (lambda ($env x) (+ x (vector-ref $env 1))) y)", out)
  }

  @Test def captureRules(): Unit = {
    // slots in order of first appearance; parameters, let-bound names and globals are not captured
    val body = slist(global("+"), ident(z), ident(w), ident(x), ident(y), global("h"), ident(z))
    val out  = convert(lambda(List(ident(x)), List(let(w, SNum(1), List(body)))))
    val List(e) = fresh("env", out)
    assertEquals(
      s"(vector (lambda ($e x) (let ((w 1)) (+ (vector-ref $e 1) w x (vector-ref $e 2) h (vector-ref $e 1)))) z y)",
      out)
    // a variable free in both nested lambdas is read through the outer env in the inner closure vector
    val nested = convert(lambda(List(ident(x)), List(lambda(List(ident(z)), List(slist(global("+"), ident(x), ident(y), ident(z)))))))
    val List(outer, inner) = fresh("env", nested)
    assertEquals(
      s"(vector (lambda ($outer x) (vector (lambda ($inner z) (+ (vector-ref $inner 1) (vector-ref $inner 2) z)) x (vector-ref $outer 1))) y)",
      nested)
  }

  @Test def nonPrimitiveCallGoesThroughCodeSlotAndPrimitiveCallStays(): Unit = {
    val out = convert(slist(global("f"), SNum(1), slist(global("g"), SNum(2))))
    val List(c, d) = fresh("closure", out)
    // Calling f binds f to a closure name, then calls its slot 0 with the closure as first
    // argument; a call to + stays unchanged.
    assertEquals(s"(let (($c f)) ((vector-ref $c 0) $c 1 (let (($d g)) ((vector-ref $d 0) $d 2))))", out)
    assertEquals("(+ 1 2)", convert(slist(global("+"), SNum(1), SNum(2))))
  }

  @Test def defineLetAndIfKeepShapeWithPartsClosed(): Unit = {
    val call = slist(global("f"), ident(x))
    val out  = convert(slist(global("define"), slist(global("h"), ident(x)), slist(global("if"), call, let(y, call, List(call)), call)))
    val closed = fresh("closure", out).map(c => s"(let (($c f)) ((vector-ref $c 0) $c x))")
    assertEquals(s"(define (h x) (if ${closed(0)} (let ((y ${closed(1)})) ${closed(2)}) ${closed(3)}))", out)
  }

  @Test def letBindingNotShapedNameValueThrowsMatchError(): Unit = {
    val badLet = slist(global("let"), slist(slist(ident(y))), ident(y))
    assertThrows(classOf[MatchError], () => convert(lambda(Nil, List(badLet))))
  }
}
