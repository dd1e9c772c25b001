/*
 * Static registry of named types: a fixed list of distribution names mapped to their classes, plus
 * separate entries for the Math and Assert proxies. Every field is filled once in the static
 * initializer, so readers see the whole list in the order of the add calls.
 */
package com.selreto.inference;

import java.util.ArrayList;
import java.util.List;

final class DistributionRegistry
{
    static
    {
        
        distributionTypes = new ArrayList<TypeEntry>();
        
        DistributionRegistry.distributionTypes.add(new TypeEntry("Normal",com.selreto.inference.Normal.class));
        DistributionRegistry.distributionTypes.add(new TypeEntry("TruncatedNormal",com.selreto.inference.TruncatedNormal.class));
        DistributionRegistry.distributionTypes.add(new TypeEntry("Beta",com.selreto.inference.Beta.class));
        DistributionRegistry.distributionTypes.add(new TypeEntry("Binomial",com.selreto.inference.Binomial.class));
        DistributionRegistry.distributionTypes.add(new TypeEntry("Poisson",com.selreto.inference.Poisson.class));
        DistributionRegistry.distributionTypes.add(new TypeEntry("Gamma",com.selreto.inference.Gamma.class));
        DistributionRegistry.distributionTypes.add(new TypeEntry("Triangle",com.selreto.inference.Triangle.class));
        
        // Math and Assert are kept out of distributionTypes, so iterating that list yields only
        // the seven distributions.
        mathType = new TypeEntry("Math",MathProxy.class);
        assertType = new TypeEntry("Assert",AssertProxy.class);
    }
    public static final List<TypeEntry> distributionTypes;
    public static final TypeEntry mathType;
    public static final TypeEntry assertType;
}
