/*
 * Calls the deprecated old() unqualified, through a typed local, and where @DisableFenteFen names
 * deprecated_call or all.
 */
import org.fentefen.DisableFenteFen

class Sample {
    @Deprecated
    String old() { 'old' }

    String plain() { old() }

    String typed() {
        Sample other = new Sample()
        other.old()
    }

    @DisableFenteFen('deprecated_call')
    String allowed() { old() }
}

@DisableFenteFen('all')
class Legacy {
    String call(Sample sample) { sample.old() }
}
