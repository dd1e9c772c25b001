/*
 * Orientation of an Edge relative to its end points: X_TO_Y points from Edge.from to Edge.to,
 * Y_TO_X the other way, and UNDIRECTED is not yet oriented.
 */
package com.selreto.learning.structure;

enum EdgeDirection {
    X_TO_Y,
    Y_TO_X,
    UNDIRECTED
}
