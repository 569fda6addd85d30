/*
 * Supports lint checks for one class and one method or field, and gives a best-effort guess at the
 * static type of an expression. The constructor gathers suppression names from the
 * DisableFenteFen annotations on the class and the member, plus defaults from the settings
 * transformation. addError then reports a lint error to the SourceUnit unless that name is
 * suppressed. tryGetExpressionType maps each expression kind to a ClassNode, recursing into parts
 * of the expression. For method calls it goes through tryGetMethodReturnType and
 * tryFindPossibleMethod, which walk the superclass chain matching argument types; null means
 * unknown or ambiguous. The static logging helpers re-read the logfile from the settings on every
 * call.
 */
package org.fentefen

import org.codehaus.groovy.ast.ASTNode
import org.codehaus.groovy.ast.AnnotatedNode
import org.codehaus.groovy.ast.AnnotationNode
import org.codehaus.groovy.ast.ClassHelper
import org.codehaus.groovy.ast.ClassNode
import org.codehaus.groovy.ast.FieldNode
import org.codehaus.groovy.ast.MethodNode
import org.codehaus.groovy.ast.expr.BinaryExpression
import org.codehaus.groovy.ast.expr.BooleanExpression
import org.codehaus.groovy.ast.expr.CastExpression
import org.codehaus.groovy.ast.expr.ClassExpression
import org.codehaus.groovy.ast.expr.ConstantExpression
import org.codehaus.groovy.ast.expr.DeclarationExpression
import org.codehaus.groovy.ast.expr.Expression
import org.codehaus.groovy.ast.expr.GStringExpression
import org.codehaus.groovy.ast.expr.ListExpression
import org.codehaus.groovy.ast.expr.MapExpression
import org.codehaus.groovy.ast.expr.MethodCallExpression
import org.codehaus.groovy.ast.expr.StaticMethodCallExpression
import org.codehaus.groovy.ast.expr.TernaryExpression
import org.codehaus.groovy.ast.expr.TupleExpression
import org.codehaus.groovy.ast.expr.VariableExpression
import org.codehaus.groovy.control.SourceUnit

class ASTUtil {
    /**
     * When true, debug text, reported error lines and stack traces also go to standard output.
     */
    static boolean testmode = false
    /**
     * Overwritten from the settings by each logging helper before use, so it always reflects the
     * latest setting.
     */
    static String logfile

    /**
     * Returned as the type of `this` during type inference.
     */
    ClassNode clazzNode
    List<String> defaultSuppresses
    List<String> classSuppresses, methodSuppresses, combinedSuppresses
    /**
     * True only when 'all' appears in a class or member annotation; a default suppression named
     * 'all' does not set it.
     */
    boolean suppressAll

    ASTUtil(ClassNode clazz, AnnotatedNode method) {
        clazzNode = clazz
        // A fresh ClassNode for DisableFenteFen is passed only to pick out annotations of that
        // type.
        List classSuppressAnno = clazz.getAnnotations(new ClassNode(DisableFenteFen))
        List methodSuppressAnno = method.getAnnotations(new ClassNode(DisableFenteFen))

        // Each annotation yields a list, so flatten merges them; for example ['a'] and ['b','c']
        // become ['a','b','c'].
        classSuppresses = classSuppressAnno.collect { getAnnotationStringValues(it) }.flatten()
        methodSuppresses = methodSuppressAnno.collect { getAnnotationStringValues(it) }.flatten()
        suppressAll = classSuppresses.any { it == 'all' } || methodSuppresses.any { it == 'all' }
        // The Elvis operator turns a null or empty settings result into an empty list, so the
        // concatenation below cannot fail.
        defaultSuppresses = FenteFenFindSettingsASTTransformation.getSuppress() ?: []
        // unique drops names listed in more than one place; order is defaults, then member, then
        // class.
        combinedSuppresses = (defaultSuppresses + methodSuppresses + classSuppresses).unique()
    }

    /**
     * Output is printed only in testmode and written only when a logfile is configured, so with
     * neither it does nothing.
     */
    static void debug(String str) {
        if (testmode) println(str)
        logfile = FenteFenFindSettingsASTTransformation.getLogfile()
        if (logfile != null) Util.log(logfile, str)
    }

    static void log(Exception ex, boolean err = false) {
        logfile = FenteFenFindSettingsASTTransformation.getLogfile()
        if (logfile != null) Util.log(logfile, ex, err)
    }

    static void log(String str, boolean err = false) {
        logfile = FenteFenFindSettingsASTTransformation.getLogfile()
        if (logfile != null) Util.log(logfile, str, err)
    }

    /**
     * Logs the exception as an error only when a logfile setting exists, and prints the stack
     * trace in testmode.
     */
    static void handleException(Exception ex) {
        logfile = FenteFenFindSettingsASTTransformation.getLogfile()
        if (logfile != null) Util.log(logfile, ex, true)
        if (ASTUtil.testmode) ex.printStackTrace()
    }

    private List<String> getAnnotationStringValues(AnnotationNode anno) {
        def mem = anno.getMember('value')
        if (mem instanceof ConstantExpression) {
            return [mem.getValue()]
        } else {
            def exprs = mem.getExpressions()  // assuming mem is a ListExpression
            return exprs.collect { it.getValue() }
        }
    }

    /**
     * For example, name 'x' with combinedSuppresses ['y','x'] gives false; any name gives false
     * when suppressAll is set.
     */
    private boolean shouldShowError(String s) {
        return ((suppressAll == false) && (combinedSuppresses.any { it == s } == false))
    }

    /**
     * Suppressed names and negative lines are dropped silently; a negative column becomes 0. Any
     * Exception raised here is passed to handleException, so callers never see it.
     */
    void addError(String name, SourceUnit sourceUnit, int line, int column, String msg) {
        try {
            if (shouldShowError(name) == false) return
            if (line < 0) return
            column = column >= 0 ? column : 0
            sourceUnit.addError(new GLSyntaxException("FenteFen: ${msg}", line, column))
            if (testmode) println("Line ${line}:${column} - ${msg}")
        } catch (Exception ex) {
            handleException(ex)
        }
    }

    /**
     * A null root gives null. Otherwise the visitor walks the AST and its built TreeNode is
     * returned.
     */
    static TreeNode getTree(ASTNode root) {
        NodeBuildingVisitor nv = new NodeBuildingVisitor()
        if (root == null) return null
        root.visit(nv)
        return nv.getNode()
    }

    /**
     * Maps a wrapper to its primitive, e.g. Integer to int; null stays null.
     */
    static ClassNode unbox(ClassNode cn) {
        if (cn == null) return null
        return ClassHelper.getUnwrapper(cn)
    }

    /**
     * Maps a primitive to its wrapper, e.g. int to Integer. The ternary case uses this so that int
     * and Integer branches compare equal.
     */
    static ClassNode safeBox(ClassNode type) {
        if (type == null) return null
        if (ClassHelper.isPrimitiveType(type))
            return ClassHelper.getWrapper(type)
        return type
    }

    /**
     * A class literal passed as an argument is a value of type Class, whereas tryGetExpressionType
     * would give the named class itself; e.g. foo(String) has argument type Class.
     */
    ClassNode tryGetArgType(Expression argexpr) {
        if (argexpr instanceof ClassExpression)
            return ClassHelper.CLASS_Type
        return tryGetExpressionType(argexpr)
    }

    ClassNode tryGetExpressionType(Expression e) {
        // Dispatch compares the exact runtime class rather than using instanceof, so subclasses of
        // these expression types fall through to null.
        Class ec = e.getClass()
        if (ec == TernaryExpression) {
            // Both branches are boxed and the type is kept only when they agree; `c ? 1 : 2` gives
            // Integer, `c ? 1 : 'a'` gives null.
            ClassNode fextype = ASTUtil.safeBox(tryGetExpressionType(e.getFalseExpression()))
            ClassNode textype = ASTUtil.safeBox(tryGetExpressionType(e.getTrueExpression()))
            return (fextype == textype) ? fextype : null
        }
        if ((ec == VariableExpression)) {
            // `this` has no useful declared type here, so the enclosing class is used.
            if (e.isThisExpression()) {
                return clazzNode
            } else {
                return e.getType()
            }
        }
        if ((ec == BooleanExpression)
                || (ec == ConstantExpression)
                || (ec == MapExpression)
                || (ec == ListExpression)
        ) return e.getType()
        if (ec == BinaryExpression) {
            // Only these six operators are known to produce boolean; `a + b` or `a == b` gives
            // null.
            String s = e.getOperation().getText()
            return '> < || && >= <='.split(' ').any { it == s } ?
                    ClassHelper.boolean_TYPE : null
        }
        if (ec == CastExpression)
            return e.getType()

        if (ec == DeclarationExpression)
            // A declaration takes the type declared on its variable.
            return tryGetExpressionType(e.getVariableExpression())
        if (ec == ClassExpression) {
            return e.getType()
        }
        if (ec == GStringExpression)
            return ClassHelper.GSTRING_TYPE

        //method call expressions
        if (ec == MethodCallExpression) {
            // The receiver's type is inferred recursively; if it is unknown,
            // tryGetMethodReturnType returns null.
            MethodCallExpression mce = e
            Expression oe = mce.getObjectExpression()
            ClassNode oetype = tryGetExpressionType(oe)
            String methodname = mce.getMethodAsString()
            return tryGetMethodReturnType(oetype, methodname, mce.getArguments())
        }
        if (ec == StaticMethodCallExpression) {
            StaticMethodCallExpression mce = e
            // A static call names its owner class directly, so no receiver inference is needed.
            ClassNode otype = mce.getOwnerType()
            String methodname = mce.getMethod()
            return tryGetMethodReturnType(otype, methodname, mce.getArguments())
        }
        return null
    }

    /**
     * Accepts only the two call kinds; methodAsString can be null when the method name is dynamic.
     */
    static String tryGetMethodName(callexpr) {
        assert (callexpr instanceof MethodCallExpression
                || callexpr instanceof StaticMethodCallExpression)
        if (callexpr instanceof MethodCallExpression) {
            return callexpr.methodAsString
        } else {
            return callexpr.method
        }
    }

    /**
     * Instance calls give the inferred receiver type, which may be null; static calls give the
     * owner type.
     */
    ClassNode tryGetClassNode(callexpr) {
        assert (callexpr instanceof MethodCallExpression
                || callexpr instanceof StaticMethodCallExpression)
        if (callexpr instanceof MethodCallExpression) {
            Expression oe = callexpr.objectExpression
            return tryGetExpressionType(oe)
        } else {
            return callexpr.ownerType
        }
    }

    MethodNode tryGetMethodNode(callexpr) {
        assert (callexpr instanceof MethodCallExpression
                || callexpr instanceof StaticMethodCallExpression)
        ClassNode clazz = tryGetClassNode(callexpr)
        Expression args = callexpr.arguments
        String methodname = tryGetMethodName(callexpr)
        // A dynamic method name cannot be resolved, so it yields null.
        if (methodname == null) return null
        return tryFindPossibleMethod(clazz,
                methodname,
                args)
    }

    ClassNode tryGetMethodReturnType(final ClassNode clazz,
                                            final String methodname,
                                            final Expression args) {
        if (clazz == null) return null
        MethodNode minfo = tryFindPossibleMethod(clazz, methodname, args)
        // Null when no single suitable method was found.
        return minfo?.getReturnType()
    }

    static Map<String, MethodNode> getDeclaredMethodsMap(ClassNode clazz) {
        return clazz.getDeclaredMethodsMap()
    }

    /**
     * Keeps only the map values whose method name matches exactly.
     */
    static List<MethodNode> getMethods(ClassNode clazz, String name) {
        return getDeclaredMethodsMap(clazz).collect { it.value }.grep { it.name == name }
    }

    static FieldNode getField(ClassNode clazz, String name) {
        return clazz.getField(name)
    }

    /* Try finding the corresponding (declared or inherited) method */
    MethodNode tryFindPossibleMethod(ClassNode clazz,
                                            String name,
                                            Expression arguments) {
        // Only tuple arguments are handled; any other argument expression gives null.
        Integer count = 0
        if (arguments instanceof TupleExpression) {
            count = arguments.getExpressions().size()
            MethodNode returnmethod = null
            ClassNode node = clazz
            // Walks from the given class up through superclasses only; interfaces are not
            // searched. The walk stops at null, after the top of the chain.
            while (node != null) {
                for (mi in node.getDeclaredMethods(name)) {
                    // A candidate needs exactly as many parameters as there are arguments.
                    if (mi.getParameters().length == count) {
                        //try match types
                        Boolean match = true
                        for (def i = 0; i != count; ++i) {
                            def argsi = arguments.getExpression(i)
                            def argsitype = tryGetArgType(argsi)
                            // Every argument type must be known and derive from the parameter
                            // type; e.g. a String argument matches an Object parameter, while an
                            // argument of unknown type rules the candidate out.
                            if ((argsitype == null)
                                    || ! argsitype.isDerivedFrom(mi.getParameters()[i].getType())) {
                                match = false
                                break
                            }
                        }
                        if (match) {
                            // The first match, found nearest the starting class, is kept as the
                            // result.
                            if (returnmethod == null) {
                                returnmethod = mi
                            } else {
                                if (returnmethod.getParameters().length != count) {
                                    return null
                                }
                                // A second match while still scanning the starting class means
                                // several overloads fit, so the call is ambiguous.
                                if (node.equals(clazz)) {
                                    //multiple overloadings in the same class
                                    return null
                                }
                                //check if it's the exact same set of arg types
                                match = true
                                // A match found further up counts as the same method, i.e.
                                // overridden, only when all parameter types are equal; otherwise
                                // the result is ambiguous.
                                for (def i = 0; i != count; ++i) {
                                    if (! returnmethod.getParameters()[i].getType()
                                              .equals(mi.getParameters()[i].getType())) {
                                        match = false
                                        break
                                    }
                                }
                                if ( ! match ) {
                                    return null
                                }
                            }
                        }
                    }
                }
                // Moves on to the superclass; returnmethod carries over, so later matches are
                // checked against it.
                node = node.getSuperClass()
            }
            return returnmethod
        } else {
            return null
        }
    }

}
