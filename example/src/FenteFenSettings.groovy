/*
 * Returns the example's settings text, which names a log file and suppresses rule bad_settings.
 */
package org.fentefen

class FenteFenSettings {
    static String getSettings() {
        return '''# settings of the example
logfile = target/example.log
bad_settings = off'''
    }
}
