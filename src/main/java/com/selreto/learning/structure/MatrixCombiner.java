/*
 * Reads the lower-triangular matrix filled by DependencyCallback with the indices in either order:
 * combine(2,5) and combine(5,2) both return matrix[5][2].
 */
package com.selreto.learning.structure;

final class MatrixCombiner implements ResultCombiner<Integer,Integer,Double> {

    private Double[][] matrix;

    MatrixCombiner(Double[][] matrix) {
        this.matrix = matrix;
    }

    @Override
    public Double combine(Integer index1,Integer index2) {
        if( index1 > index2 ) {
            return matrix[index1 ][index2 ];
        } else {
            return matrix[index2 ][index1 ];
        }
    }

}
