/*
 * Finds the class named org.fentefen.FenteFenSettings in the compiled source during semantic
 * analysis and reads the string literal that its getSettings() method returns. It parses that
 * string as key = value lines. Keys set to off are collected as rule ids to suppress, logfile sets
 * a log path, and disable_all toggles a flag. The results are kept in static fields, so they
 * outlive this call and are shared by every reader of this class.
 */
package org.fentefen

import org.codehaus.groovy.ast.ASTNode
import org.codehaus.groovy.ast.ClassNode
import org.codehaus.groovy.ast.MethodNode
import org.codehaus.groovy.ast.expr.ConstantExpression
import org.codehaus.groovy.control.CompilePhase
import org.codehaus.groovy.control.SourceUnit
import org.codehaus.groovy.transform.ASTTransformation
import org.codehaus.groovy.transform.GroovyASTTransformation

/**
 *
 *  This class reads the settings string returned by getSettings() of org.fentefen.FenteFenSettings
 *  and stores the resulting setting variables in static fields.
 *
 */
@GroovyASTTransformation(phase = CompilePhase.SEMANTIC_ANALYSIS )
class FenteFenFindSettingsASTTransformation implements ASTTransformation {

    /**
     * Replaced as a whole only after a settings string parses, and is left unchanged if no
     * settings class or string is found.
     */
    static List<String> suppress
    /**
     * Assigned only when a logfile line appears. It is null when the value is off.
     */
    static String logfile
    /**
     * Set true only by the value on. Any other value for disable_all sets it false.
     */
    static boolean disableAll

    void visit( ASTNode[] astNodes, SourceUnit sourceUnit ){

        try{
            // get all class nodes in sourceUnit
            List classes = sourceUnit.getAST().getClasses()
            ClassNode classNode = null
            for( node in classes ) {
                // looking for a class with name FenteFenSettings - note it also includes package names
                if (node.getName() != 'org.fentefen.FenteFenSettings') {
                    continue
                }
                // from this node, get the method node for getSettings()
                MethodNode settingsMethod = node.getGetterMethod( 'getSettings' )
                if( settingsMethod == null ){
                    continue
                }
                def util = new ASTUtil( node, settingsMethod )
                //get code block of getSettings()
                TreeNode tree = ASTUtil.getTree( settingsMethod.getCode() )
                // TreeNode is just a container class for ASTNode
                // Groovy creates the AST as an ASTNode hierarchy, this is the rough hierarchy in our cases:
                /* BlockStatement    <------- root node. -- NOTE: this root node does NOT have a text value or 'value' is null
                      ExpressionStatement
                        ConstantExpression <------- value is a string such as    return "blah"   -- must literally be a return with a string only.
                        etc as needed if need further digging - not here
                */
                String settings = null
                // Expects the first statement of the method body to hold a constant. Any other
                // shape leaves settings null.
                ASTNode constant = tree?.children[0]?.children[0]?.getValue()
                if( constant instanceof ConstantExpression ){
                        settings = constant?.getValue()
                }
                if( settings == null ){
                        // Returning here ends the whole visit, so the static fields keep their
                        // earlier values.
                        util.addError( "bad_settings", sourceUnit, settingsMethod.getLineNumber(), settingsMethod.getColumnNumber(), "The only code in getSettings should be a single return statement, which returns a String" )
                        return
                }
                List tosuppress = []
                // Example: "MyRule = OFF" lowercases to key myrule and value off, so myrule is
                // suppressed. A line with two '=' splits into three parts and is ignored.
                for( rawLine in settings.split( "\n" )) {
                    String lc = rawLine.toLowerCase()
                    if( lc.trim().startsWith( '#' )){ continue }
                    String[] lcparts = lc.split( '=' )
                    // Split from the raw line so the logfile value keeps its case. Both splits cut
                    // at the same positions, so the indexes match.
                    String[] parts = rawLine.split( '=' )
                    if( lcparts.size() == 2 ){
                        String key = lcparts[0].trim()
                        String value = lcparts[1].trim()
                        String rawValue = parts[1].trim() //value in original case, e.g. a file path
                        // must be %ruleid% = off  to disable rules
                        if( value == "off" && key != 'all'){ tosuppress << key }
                        if( key == 'logfile'){
                            // Example: "LogFile = /tmp/Lint.log" stores /tmp/Lint.log with its
                            // case intact.
                            logfile = ( value != "off" ) ? rawValue : null
                        }
                        if( key == 'disable_all'){
                            if( value == 'on' ){ disableAll = true }
                            else{ disableAll = false }
                        }
                    }
                }
                ASTUtil.log( "Loaded settings: Disable errors:${tosuppress}  and  logfile = ${logfile}   and  disableAll = ${disableAll}" )
                // update the static variable which holds the set of disabled rules
                suppress = tosuppress
                // Stops after the first settings class that parses.
                return
            }}
        catch( Exception ex ){
            // Fields assigned before the failure, such as logfile, keep their new values.
            ASTUtil.handleException( ex )
        }
    }
}
