/*
 * A groovyc configuration script holding one lint check built on ASTUtil: every call of a method
 * annotated @Deprecated is reported as rule deprecated_call, unless @DisableFenteFen or the
 * settings suppress it, or disable_all is on. It runs after semantic analysis, when the settings
 * class has been read.
 */
import org.codehaus.groovy.ast.ClassHelper
import org.codehaus.groovy.ast.ClassNode
import org.codehaus.groovy.ast.expr.MethodCallExpression
import org.codehaus.groovy.ast.expr.StaticMethodCallExpression
import org.codehaus.groovy.classgen.GeneratorContext
import org.codehaus.groovy.control.CompilePhase
import org.codehaus.groovy.control.SourceUnit
import org.codehaus.groovy.control.customizers.CompilationCustomizer
import org.fentefen.ASTUtil
import org.fentefen.FenteFenFindSettingsASTTransformation

configuration.addCompilationCustomizers(new CompilationCustomizer(CompilePhase.CANONICALIZATION) {
    void call(SourceUnit source, GeneratorContext context, ClassNode classNode) {
        if (FenteFenFindSettingsASTTransformation.disableAll) return
        for (method in classNode.methods) {
            ASTUtil util = new ASTUtil(classNode, method)
            for (node in ASTUtil.getTree(method.code)?.depthFirst()) {
                def call = node.value
                if (!(call instanceof MethodCallExpression || call instanceof StaticMethodCallExpression)) continue
                def target = util.tryGetMethodNode(call)
                if (target?.getAnnotations(ClassHelper.make(Deprecated))) {
                    util.addError('deprecated_call', source, call.lineNumber, call.columnNumber,
                            "call of deprecated method ${target.name}")
                }
            }
        }
    }
})
