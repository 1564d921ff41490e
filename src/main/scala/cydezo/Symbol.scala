package cydezo

sealed trait Kind
case object LocalKind  extends Kind
case object GlobalKind extends Kind

// Two symbols are the same variable only when they are the same object.
class Symbol(val name: String, val kind: Kind)

object Symbol {
  private var counter = 0

  def freshLocal(prefix: String): Symbol = {
    counter += 1
    new Symbol(prefix + counter, LocalKind)
  }
}
