/*
 * JUnit tests that compile Groovy source strings up to the canonicalization phase and inspect the
 * results. Settings tests read the static fields that the settings transform fills in, and the
 * other tests pass a check closure that calls ASTUtil for each method and collects what it
 * returns. Since those fields are static and outlive a compile, every test starts from the state
 * that resetSettings sets. Errors raised by addError come back from compile as a list of
 * exceptions, so the tests assert on their messages and positions.
 */
package org.fentefen

import org.codehaus.groovy.ast.ClassHelper
import org.codehaus.groovy.ast.ClassNode
import org.codehaus.groovy.ast.stmt.EmptyStatement
import org.codehaus.groovy.ast.stmt.Statement
import org.codehaus.groovy.classgen.GeneratorContext
import org.codehaus.groovy.control.CompilationUnit
import org.codehaus.groovy.control.CompilePhase
import org.codehaus.groovy.control.CompilerConfiguration
import org.codehaus.groovy.control.MultipleCompilationErrorsException
import org.codehaus.groovy.control.SourceUnit
import org.codehaus.groovy.control.customizers.CompilationCustomizer
import org.junit.Before
import org.junit.Test

/**
 * Compiles sources given as strings through the Groovy compiler, which picks up the registered
 * settings transform from the classpath as groovyc does. A check closure, when given, runs as a
 * lint check after semantic analysis for every method of every class.
 */
class FenteFenTest {

    /**
     * The transform's fields are static and survive between compiles in one JVM, so without this
     * reset a suppress list read in one test would change the result of the next.
     */
    @Before
    void resetSettings() {
        FenteFenFindSettingsASTTransformation.suppress = null
        FenteFenFindSettingsASTTransformation.logfile = null
        FenteFenFindSettingsASTTransformation.disableAll = false
    }

    /**
     * Returns the cause of each collected compile error, or an empty list when compiling succeeds;
     * compiling stops at canonicalization, so no bytecode is produced.
     */
    static List<Exception> compile(String src, Closure check = null) {
        def config = new CompilerConfiguration()
        // With no closure no customizer is added, and the compile only runs the settings
        // transform.
        if (check) config.addCompilationCustomizers(new CompilationCustomizer(CompilePhase.CANONICALIZATION) {
            void call(SourceUnit source, GeneratorContext context, ClassNode classNode) {
                classNode.methods.each { check(new ASTUtil(classNode, it), it, source) }
            }
        })
        def unit = new CompilationUnit(config)
        unit.addSource('Src.groovy', src)
        try {
            unit.compile(CompilePhase.CANONICALIZATION.phaseNumber)
            return []
        } catch (MultipleCompilationErrorsException ex) {
            return ex.errorCollector.errors*.cause
        }
    }

    /**
     * Builds a source declaring org.fentefen.FenteFenSettings whose getSettings body is the given
     * code, with the annotations placed before the class.
     */
    static String settingsClass(String settings, String annotations = '') {
        "package org.fentefen\n$annotations class FenteFenSettings { static String getSettings() { $settings } }"
    }

    @Test
    void settings() {
        File log = File.createTempFile('FenteFen', '.Log')
        String path = log.path
        // Keys and values match case-insensitively: MyRule = OFF gives suppress ['myrule'],
        // LogFile sets logfile, disable_all = on sets disableAll, and all = off adds no entry.
        assert compile(settingsClass("return '''# comment\nMyRule = OFF\nall = off\nLogFile = $path\ndisable_all = on'''")) == []
        assert FenteFenFindSettingsASTTransformation.suppress == ['myrule']
        assert FenteFenFindSettingsASTTransformation.logfile == path
        assert FenteFenFindSettingsASTTransformation.disableAll
        assert log.text.contains('Loaded settings: Disable errors:[myrule]')

        // A logfile value of off turns logging off, leaving logfile null.
        compile(settingsClass("return 'logfile = off'"))
        assert FenteFenFindSettingsASTTransformation.logfile == null
    }

    @Test
    void badSettings() {
        // Preset so the assertion below shows that a rejected settings method leaves the previous
        // list in place.
        FenteFenFindSettingsASTTransformation.suppress = ['kept']
        def errors = compile(settingsClass("def s = 'a = off'; return s"))
        assert errors*.message == ['FenteFen: The only code in getSettings should be a single return statement, which returns a String']
        assert FenteFenFindSettingsASTTransformation.suppress == ['kept']

        // A getSettings returning 1 compiles without error once bad_settings is disabled on the
        // method, or all is disabled on the class.
        assert compile("package org.fentefen\nclass FenteFenSettings { @DisableFenteFen('bad_settings') static String getSettings() { return 1 } }") == []
        assert compile(settingsClass('return 1', "@DisableFenteFen('all')")) == []
    }

    @Test
    void addErrorSuppression() {
        FenteFenFindSettingsASTTransformation.suppress = ['d1']
        // Traced: in f, c1 (class), m2 (method) and d1 (settings) are suppressed, leaving m3 and
        // x; in g, m3 is suppressed instead, leaving m2 and x; class B disables all, so h reports
        // nothing.
        def errors = compile('''import org.fentefen.DisableFenteFen
            @DisableFenteFen('c1') class A {
                @DisableFenteFen(['m1', 'm2']) void f() {}
                @DisableFenteFen('m3') void g() {}
            }
            @DisableFenteFen('all') class B { void h() {} }
        ''') { ASTUtil util, method, source ->
            ['c1', 'm2', 'm3', 'd1', 'x'].each { util.addError(it, source, 3, -5, "${method.name}:${it}") }
            // A negative line number yields no entry in the error list at all.
            util.addError('y', source, -1, 1, 'negative line')
        }
        assert errors*.message == ['FenteFen: f:m3', 'FenteFen: f:x', 'FenteFen: g:m2', 'FenteFen: g:x']
        // The column given as -5 is reported as 0, and each message carries the prefix "FenteFen:
        // ".
        assert errors.every { it instanceof GLSyntaxException && it.line == 3 && it.startColumn == 0 }
    }

    @Test
    void handledExceptionIsLogged() {
        File log = File.createTempFile('fentefen', '.log')
        FenteFenFindSettingsASTTransformation.logfile = log.path
        // With a null source unit addError fails inside; the exception is written to the log as an
        // ERROR entry instead of reaching the caller.
        new ASTUtil(ClassHelper.OBJECT_TYPE, ClassHelper.OBJECT_TYPE).addError('x', null, 1, 1, 'no source unit')
        assert log.text.contains('ERROR:')
        assert log.text.contains('NullPointerException')
    }

    @Test
    void tree() {
        TreeNode tree
        compile('''class A { def f(x) {
            def y = foo(x)
            if (y) { return "a=off" }
        } }''') { util, method, source -> tree = ASTUtil.getTree(method.code) }
        // depthFirst is pre-order starting at the null-valued root, so each node is followed by
        // its whole subtree before its next sibling.
        assert tree.depthFirst().collect { it.value?.class?.simpleName } == [null,
                'ExpressionStatement', 'DeclarationExpression', 'VariableExpression',
                'MethodCallExpression', 'VariableExpression', 'ConstantExpression', 'ArgumentListExpression', 'VariableExpression',
                'IfStatement', 'BooleanExpression', 'VariableExpression', 'ReturnStatement', 'ConstantExpression', '']
        // The root's two children are the statement holding the declaration and the if statement.
        def (decl, ifs) = tree.children
        assert ifs.children[1].children[0].value.value == 'a=off'
        assert decl.next().is(ifs) && ifs.prev().is(decl) && decl.prev() == null && ifs.next() == null
        assert ifs.index() == 1 && tree.index() == 0
        // Entry 8 of the depth-first list is the argument x of foo(x); closest climbs to the
        // nearest enclosing Statement, the declaration's ExpressionStatement.
        TreeNode x = tree.depthFirst()[8]
        assert x.value.name == 'x'
        assert x.closest { it instanceof Statement }.is(decl)
        assert ifs.children[2].value instanceof EmptyStatement
        // A method without code gives no tree rather than an empty root.
        assert ASTUtil.getTree(null) == null
    }

    @Test
    void typeInference() {
        List types = []
        List methods = []
        compile('''
            class A { String m(String s) { s } }
            class B extends A {
                String m(String s) { s }
                def k(Object o) {}
                def k(String s) {}
                String name() { 'n' }
                def t(boolean c, int a, int b) {
                    c ? 1 : 2
                    c ? 1 : 'a'
                    a > b
                    a + b
                    'str'
                    this
                    this.name()
                    m('x')
                    k('x')
                }
            }''') { ASTUtil util, method, source ->
            if (method.name != 't') return
            // Traced: c ? 1 : 2 infers Integer, but branches of different types give null; a > b
            // is boolean, a + b gives null, this gives B, and the overloaded k('x') gives null.
            def exprs = method.code.statements*.expression
            types = exprs.collect { util.tryGetExpressionType(it)?.name }
            // m('x') resolves to B's override, not A's; k('x') has two candidates, so no method
            // node is returned.
            methods = exprs[-2..-1].collect { util.tryGetMethodNode(it) }
        }
        assert types == ['java.lang.Integer', null, 'boolean', null, 'java.lang.String', 'B', 'java.lang.String', 'java.lang.String', null]
        assert methods[0].declaringClass.name == 'B'
        assert methods[1] == null
    }

    @Test
    void utilHelpers() {
        assert Util.mapcollect([a: 1, b: 2]) { it * 10 } == [a: 10, b: 20]
        // With a null third argument the closure maps keys instead of values, so [a: 1] becomes
        // [A: 1].
        assert Util.mapcollect([a: 1], { it.toUpperCase() }, null) == [A: 1]
        // The closure returns a [key, value] pair, so [a: 1] inverts to [1: 'a'].
        assert Util.mapcollect2([a: 1]) { k, v -> [v, k] } == [1: 'a']
        // Children come from the closure and are flattened in depth-first order; null or missing
        // children end the recursion, giving 1, 2, 3.
        assert Util.selectRecursive([[n: 1, c: [[n: 2, c: null]]], [n: 3]]) { it.c }*.n == [1, 2, 3]
        // Invokes the named method by reflection-style lookup, returning null instead of throwing
        // when no such method exists.
        assert Util.methodOrNull('abc', 'toUpperCase', [] as Object[]) == 'ABC'
        assert Util.methodOrNull('abc', 'noSuchMethod', [] as Object[]) == null
    }
}
