/*
 * Small constructors build trees: global makes a new GlobalKind symbol on every call, ident reuses
 * the given symbol so locals keep their identity, and lambda, let, vector and vectorRef each put a
 * global head before their parts.
 */
package cydezo

// Builds the shapes that ClosureConverter matches, so its output can be converted again.
object TreeGenerator {

  def global(name: String): SIdent = ident(new Symbol(name, GlobalKind))

  def ident(sym: Symbol): SIdent = SIdent(sym.name, sym)

  def slist(trees: Tree*): SList = SList(trees.toList)

  def vectorRef(tree: Tree, index: Int): SList = slist(global("vector-ref"), tree, SNum(index))

  def vector(elements: List[Tree]): SList = SList(global("vector") :: elements)

  def lambda(params: List[Tree], body: List[Tree]): SList = SList(global("lambda") :: SList(params) :: body)

  def let(sym: Symbol, value: Tree, body: List[Tree]): SList =
    // The single binding is nested twice, giving ((sym value)) ahead of the body.
    SList(global("let") :: slist(slist(ident(sym), value)) :: body)
}
