/*
 * Static table of the types an expression can name. A list of distribution entries is built once
 * at class load, and separate entries are kept for Math and for Assert. The list is an ArrayList
 * filled in a fixed order, so iterating it yields Normal, TruncatedNormal, Beta, Binomial,
 * Poisson, Gamma and Triangle.
 */
package com.selreto;

import java.util.ArrayList;
import java.util.List;

final class TypeRegistry {
    public static final List<TypeEntry> distributionTypes;
    public static final TypeEntry mathType;
    public static final TypeEntry assertType;

    static {
        distributionTypes = new ArrayList<TypeEntry>();
        distributionTypes.add(new TypeEntry("Normal", Normal.class));
        distributionTypes.add(new TypeEntry("TruncatedNormal", TruncatedNormal.class));
        distributionTypes.add(new TypeEntry("Beta", Beta.class));
        distributionTypes.add(new TypeEntry("Binomial", Binomial.class));
        distributionTypes.add(new TypeEntry("Poisson", Poisson.class));
        distributionTypes.add(new TypeEntry("Gamma", Gamma.class));
        distributionTypes.add(new TypeEntry("Triangle", Triangle.class));
        mathType = new TypeEntry("Math", MathProxy.class);
        assertType = new TypeEntry("Assert", AssertProxy.class);
    }
}
