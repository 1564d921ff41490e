package cydezo

import scala.collection.immutable.{ListMap, ListSet, Map, Set}

object ClosureConverter extends (List[Tree] => List[Tree]) {

  def apply(trees: List[Tree]): List[Tree] = close(trees)

  private def freeVariables(trees: List[Tree]): Set[Symbol] = {
    // ListSet keeps a fixed iteration order, which the slot numbering in close depends on.
    trees.foldLeft[Set[Symbol]](ListSet.empty[Symbol])((set, tree) => set ++ freeVariables(tree))
  }

  private def freeVariables(tree: Tree): Set[Symbol] = tree match {

    // lambdas
    case SList(SIdent("lambda", _) :: SList(params) :: body) =>
      freeVariables(body) -- params.map(_.symbol)

    // bindings
    case SList(SIdent("let", _) :: SList(bindings) :: body) =>
      // A binding not shaped as (name value) throws a MatchError.
      val (defSyms, rhs) = bindings.map {
        case SList(name :: value :: Nil) => (name.symbol, value)
      }.unzip
      freeVariables(rhs) ++ freeVariables(body) -- defSyms

    // if
    case SList(SIdent("if", _) :: test :: consequent :: alternative :: Nil) =>
      freeVariables(test) ++ freeVariables(consequent) ++ freeVariables(alternative)

    // - quote
    // - define
    // - application
    case SList(elements) => freeVariables(elements)

    // Identifiers: only local symbols count as free
    case id: SIdent =>
      // Non-local symbols are never captured and stay direct references.
      if (id.symbol.kind eq LocalKind) ListSet(id.symbol) else ListSet.empty

    // Constants
    case _: SNum => ListSet.empty
  }

  private def introduceEnv(trees: List[Tree], envSym: Symbol, map: Map[Symbol, Int]): List[Tree] = {
    trees.map(introduceEnv(_, envSym, map))
  }

  private def introduceEnv(tree: Tree, envSym: Symbol, map: Map[Symbol, Int]): Tree = tree match {

    // "Substitute" in the index for each free variable
    case SList(elements) =>
      SList(introduceEnv(elements, envSym, map))

    // If an identifier is free, we have to introduce env and perform a vector ref
    case id: SIdent if map.contains(id.symbol) =>
      TreeGenerator.vectorRef(TreeGenerator.ident(envSym), map(id.symbol))

    // Other identifiers and constants
    case _ => tree
  }

  private def close(trees: List[Tree]): List[Tree] = {
    trees.map(close)
  }

  private def close(tree: Tree): Tree = tree match {
    // define
    case SList((id @ SIdent("define", _)) :: target :: value :: Nil) =>
      // Only the value is closed, so the target never becomes a closure call.
      SList(id :: target :: close(value) :: Nil)

    // let
    case SList((id @ SIdent("let", _)) :: SList(bindings) :: body) =>
      val closedBdgs = SList(bindings.map {
        case SList(name :: value :: Nil) => SList(name :: close(value) :: Nil)
      })
      SList(id :: closedBdgs :: close(body))

    // closure creation: slot 0 holds the code, the free variables follow from index 1
    case SList(SIdent("lambda", _) :: SList(params) :: body) =>
      val fv          = freeVariables(tree).toList
      val envSym      = Symbol.freshLocal("env")
      // Numbering starts at 1 because slot 0 holds the code, so free variables [x, y] map to x ->
      // 1 and y -> 2.
      val indexedFV   = ListMap(fv.zip(List.tabulate(fv.length)(_ + 1)): _*)
      // The body is closed first so that the captured identifiers inside nested closure vectors
      // are rewritten to reads from this env as well.
      val closedBody  = introduceEnv(close(body), envSym, indexedFV)
      val lambda      = TreeGenerator.lambda(TreeGenerator.ident(envSym) :: params, closedBody)
      TreeGenerator.vector(lambda :: fv.map(TreeGenerator.ident))

    // if
    case SList((id @ SIdent("if", _)) :: test :: consequent :: alternative :: Nil) =>
      TreeGenerator.slist(id, close(test), close(consequent), close(alternative))

    // closure application: bind the closure, call its code with the closure itself as first argument
    case SList(fun :: args) if !Primitives.is(fun) =>
      // The closure is bound once so that evaluating fun twice, for the code slot and the env
      // argument, is avoided.
      val cSym = Symbol.freshLocal("closure")
      TreeGenerator.let(
        cSym,
        close(fun),
        List(
          SList(
            TreeGenerator.vectorRef(TreeGenerator.ident(cSym), 0)
              :: TreeGenerator.ident(cSym)
              :: close(args) // Arguments
          )
        )
      )

    // primitive application
    case SList(elements) => SList(close(elements))

    // other
    case _: SIdent | _: SNum => tree
  }
}
