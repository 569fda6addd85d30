/*
 * Builds a TreeNode tree from the statements and expressions that a visit walks. The root has
 * value null and stands for the node the visit starts at; every statement and expression beneath
 * gets a TreeNode of its own, appended under the node of its nearest enclosing statement or
 * expression in visiting order. A block adds no level of its own.
 */
package org.fentefen

import org.codehaus.groovy.ast.ASTNode
import org.codehaus.groovy.ast.CodeVisitorSupport
import org.codehaus.groovy.ast.expr.*
import org.codehaus.groovy.ast.stmt.*
import org.codehaus.groovy.classgen.BytecodeExpression

/**
 * Each instance builds one tree: the root and cursor are set once and never reset, so visiting a
 * second node with the same instance appends its nodes beside the first under the same root.
 */
class NodeBuildingVisitor extends CodeVisitorSupport {
    /**
     * Root of the tree; the depth-first list traced in FenteFenTest.tree begins with the null
     * value of this node.
     */
    private TreeNode node = new TreeNode(null)
    /**
     * Node that new children are appended to; add moves it down for one visit and back up
     * afterwards, so between visits it is the root again.
     */
    private TreeNode current = node

    /**
     * Read after the visit has finished; the returned root is the same object the visitor goes on
     * appending to.
     */
    TreeNode getNode() {
        return node
    }

    /**
     * Runs visitChildren with a new TreeNode for n as the current node. A visit method that hands
     * its node on to another, as a declaration does to visitBinaryExpression, adds no second level.
     */
    private void add(ASTNode n, Closure visitChildren) {
        // Saved so it can be restored after the children, whether or not a new node was made.
        TreeNode parent = current
        // Identity, not equality, decides: the same AST object handed on to another visit method
        // is skipped, while two distinct but equal nodes each get a TreeNode of their own. At the
        // root the value is null, so the first node is always appended.
        if (!parent.value.is(n)) {
            current = new TreeNode(n)
            parent.append(current)
        }
        // Children visited here land under current, which is the new node, or the parent when n
        // was already its value.
        visitChildren()
        // Restoring lets the next sibling attach to the same parent; without it every later
        // statement would nest under the last node visited.
        current = parent
    }

    /**
     * Every override below wraps the superclass visit in add, so the parts the superclass walks,
     * such as a loop's condition and body, become children of this node in visiting order.
     */
    void visitForLoop(ForStatement n) { add(n) { super.visitForLoop(n) } }
    void visitWhileLoop(WhileStatement n) { add(n) { super.visitWhileLoop(n) } }
    void visitDoWhileLoop(DoWhileStatement n) { add(n) { super.visitDoWhileLoop(n) } }
    /**
     * For if (y) { return "a=off" } with no else, the children are the condition, the return (the
     * block adds no level) and an EmptyStatement for the missing else branch.
     */
    void visitIfElse(IfStatement n) { add(n) { super.visitIfElse(n) } }
    void visitExpressionStatement(ExpressionStatement n) { add(n) { super.visitExpressionStatement(n) } }
    void visitReturnStatement(ReturnStatement n) { add(n) { super.visitReturnStatement(n) } }
    void visitAssertStatement(AssertStatement n) { add(n) { super.visitAssertStatement(n) } }
    void visitTryCatchFinally(TryCatchStatement n) { add(n) { super.visitTryCatchFinally(n) } }
    void visitEmptyStatement(EmptyStatement n) { add(n) { super.visitEmptyStatement(n) } }
    void visitSwitch(SwitchStatement n) { add(n) { super.visitSwitch(n) } }
    void visitCaseStatement(CaseStatement n) { add(n) { super.visitCaseStatement(n) } }
    void visitBreakStatement(BreakStatement n) { add(n) { super.visitBreakStatement(n) } }
    void visitContinueStatement(ContinueStatement n) { add(n) { super.visitContinueStatement(n) } }
    void visitSynchronizedStatement(SynchronizedStatement n) { add(n) { super.visitSynchronizedStatement(n) } }
    void visitThrowStatement(ThrowStatement n) { add(n) { super.visitThrowStatement(n) } }
    void visitCatchStatement(CatchStatement n) { add(n) { super.visitCatchStatement(n) } }

    /**
     * A call foo(x) yields children for the implicit this receiver, the method name constant and
     * the argument list, whose own child is x.
     */
    void visitMethodCallExpression(MethodCallExpression n) { add(n) { super.visitMethodCallExpression(n) } }
    void visitStaticMethodCallExpression(StaticMethodCallExpression n) { add(n) { super.visitStaticMethodCallExpression(n) } }
    void visitConstructorCallExpression(ConstructorCallExpression n) { add(n) { super.visitConstructorCallExpression(n) } }
    void visitBinaryExpression(BinaryExpression n) { add(n) { super.visitBinaryExpression(n) } }
    void visitTernaryExpression(TernaryExpression n) { add(n) { super.visitTernaryExpression(n) } }
    void visitShortTernaryExpression(ElvisOperatorExpression n) { add(n) { super.visitShortTernaryExpression(n) } }
    void visitPostfixExpression(PostfixExpression n) { add(n) { super.visitPostfixExpression(n) } }
    void visitPrefixExpression(PrefixExpression n) { add(n) { super.visitPrefixExpression(n) } }
    void visitBooleanExpression(BooleanExpression n) { add(n) { super.visitBooleanExpression(n) } }
    void visitNotExpression(NotExpression n) { add(n) { super.visitNotExpression(n) } }
    void visitClosureExpression(ClosureExpression n) { add(n) { super.visitClosureExpression(n) } }
    void visitLambdaExpression(LambdaExpression n) { add(n) { super.visitLambdaExpression(n) } }
    void visitTupleExpression(TupleExpression n) { add(n) { super.visitTupleExpression(n) } }
    void visitListExpression(ListExpression n) { add(n) { super.visitListExpression(n) } }
    void visitArrayExpression(ArrayExpression n) { add(n) { super.visitArrayExpression(n) } }
    void visitMapExpression(MapExpression n) { add(n) { super.visitMapExpression(n) } }
    void visitMapEntryExpression(MapEntryExpression n) { add(n) { super.visitMapEntryExpression(n) } }
    void visitRangeExpression(RangeExpression n) { add(n) { super.visitRangeExpression(n) } }
    void visitSpreadExpression(SpreadExpression n) { add(n) { super.visitSpreadExpression(n) } }
    void visitSpreadMapExpression(SpreadMapExpression n) { add(n) { super.visitSpreadMapExpression(n) } }
    void visitMethodPointerExpression(MethodPointerExpression n) { add(n) { super.visitMethodPointerExpression(n) } }
    void visitMethodReferenceExpression(MethodReferenceExpression n) { add(n) { super.visitMethodReferenceExpression(n) } }
    void visitUnaryMinusExpression(UnaryMinusExpression n) { add(n) { super.visitUnaryMinusExpression(n) } }
    void visitUnaryPlusExpression(UnaryPlusExpression n) { add(n) { super.visitUnaryPlusExpression(n) } }
    void visitBitwiseNegationExpression(BitwiseNegationExpression n) { add(n) { super.visitBitwiseNegationExpression(n) } }
    void visitCastExpression(CastExpression n) { add(n) { super.visitCastExpression(n) } }
    /**
     * Constants, variables and class references have no sub-expressions, so their nodes end up as
     * leaves.
     */
    void visitConstantExpression(ConstantExpression n) { add(n) { super.visitConstantExpression(n) } }
    void visitClassExpression(ClassExpression n) { add(n) { super.visitClassExpression(n) } }
    void visitVariableExpression(VariableExpression n) { add(n) { super.visitVariableExpression(n) } }
    /**
     * def y = foo(x) gives one DeclarationExpression node with the variable y and the call foo(x)
     * directly beneath it.
     */
    void visitDeclarationExpression(DeclarationExpression n) { add(n) { super.visitDeclarationExpression(n) } }
    void visitPropertyExpression(PropertyExpression n) { add(n) { super.visitPropertyExpression(n) } }
    void visitAttributeExpression(AttributeExpression n) { add(n) { super.visitAttributeExpression(n) } }
    void visitFieldExpression(FieldExpression n) { add(n) { super.visitFieldExpression(n) } }
    void visitGStringExpression(GStringExpression n) { add(n) { super.visitGStringExpression(n) } }
    /**
     * The argument list forms a single level above its arguments, as the traced tree shows,
     * although the superclass visits it again as a tuple of the same object.
     */
    void visitArgumentlistExpression(ArgumentListExpression n) { add(n) { super.visitArgumentlistExpression(n) } }
    void visitClosureListExpression(ClosureListExpression n) { add(n) { super.visitClosureListExpression(n) } }
    void visitBytecodeExpression(BytecodeExpression n) { add(n) { super.visitBytecodeExpression(n) } }
}
