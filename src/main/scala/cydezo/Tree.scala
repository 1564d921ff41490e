package cydezo

// The s-expression tree; toString prints it back as an s-expression.
sealed abstract class Tree {
  def symbol: Symbol = sys.error(s"$this is not an identifier and has no symbol")
}

case class SList(elements: List[Tree]) extends Tree {
  override def toString: String = elements.mkString("(", " ", ")")
}

case class SIdent(name: String, override val symbol: Symbol) extends Tree {
  override def toString: String = name
}

case class SNum(value: Int) extends Tree {
  override def toString: String = value.toString
}
