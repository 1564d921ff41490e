package cydezo

object Primitives {

  private val names = Set("vector", "vector-ref", "+", "-", "*", "=", "<")

  // True for an identifier naming a primitive operation; a local of the same name is not one.
  def is(tree: Tree): Boolean = tree match {
    case SIdent(name, symbol) => (symbol.kind eq GlobalKind) && names(name)
    case _                    => false
  }
}
