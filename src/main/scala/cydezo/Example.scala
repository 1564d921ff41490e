package cydezo

import TreeGenerator._

// Converts a small program and prints it before and after.
object Example {

  def main(args: Array[String]): Unit = {
    val List(n, x, y, z) = List("n", "x", "y", "z").map(new Symbol(_, LocalKind))
    val trees = List(
      // (define make-adder (lambda (n) (lambda (x) (+ x n))))
      slist(global("define"), global("make-adder"),
        lambda(List(ident(n)), List(lambda(List(ident(x)), List(slist(global("+"), ident(x), ident(n))))))),
      // (define add1 (make-adder 1))
      slist(global("define"), global("add1"), slist(global("make-adder"), SNum(1))),
      // (if (< 0 (add1 2)) (let ((y 5)) ((lambda (z) (* y z)) 3)) 0)
      slist(global("if"), slist(global("<"), SNum(0), slist(global("add1"), SNum(2))),
        let(y, SNum(5), List(slist(lambda(List(ident(z)), List(slist(global("*"), ident(y), ident(z)))), SNum(3)))),
        SNum(0))
    )
    trees.foreach(println)
    ClosureConverter(trees).foreach(println)
  }
}
