/*
 * Lists five orientation rule constants in declaration order; a static initializer builds a local
 * array holding the same five values.
 */
package com.selreto.learning.structure;

enum OrientationRule
{
    ORIENTATE_NON_COLLIDER,

    AVOID_RAT_RUN_CYCLE,

    AVOID_SPLIT_TRIANGLE_CYCLE,

    RULE4,

    RANDOM
    ;

    static
    {
        OrientationRule[] rules = new OrientationRule[]{
                ORIENTATE_NON_COLLIDER, AVOID_RAT_RUN_CYCLE, AVOID_SPLIT_TRIANGLE_CYCLE, RULE4, RANDOM
        };
    }


}
