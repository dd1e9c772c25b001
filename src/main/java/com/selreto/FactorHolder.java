/*
 * Final UnsupportedPatternNode subtype that carries a package-visible Holder in its context field.
 */
package com.selreto;

final class FactorHolder extends UnsupportedPatternNode {

    Holder context;

}
