/*
 * Holds a dense, row-major matrix of doubles, with bounds-checked get and set by row and column
 * and a whole-matrix copy between equal shapes. The secondary constructors build a zero matrix of
 * a given size, a matrix from nested rows, or a column vector. KalmanWrapper keeps its matrices as
 * fields and overwrites their entries in place rather than allocating new ones.
 */
package com.brisavik.location.library.datalayer.repository.location.utils.kalmanfilters

/**
 * Matrix used by the Kalman filter
 */
class SimpleMatrix() {

    /**
     * Row-major storage of numRows * numCols values. The no-argument constructor leaves it unset,
     * so reading it before a sizing constructor runs throws.
     */
    lateinit var data: DoubleArray
    var numRows = 0
    var numCols = 0

    /**
     * Constructs Kalman filter related matrix
     * Set matrix elements to "zero".
     *
     * @param numRows Maximum row of matrix
     * @param numCols Maximum columns of matrix
     */
    constructor(numRows: Int, numCols: Int) : this() {
        // A new DoubleArray is zero-filled, so every element starts at 0.0.
        data = DoubleArray(numRows * numCols)
        this.numRows = numRows
        this.numCols = numCols
    }

    /**
     * Constructs Kalman filter related matrix
     * Set matrix elements from 2 dimensional array
     * <pre>
     * Each element of 2d array is arranged in the following order:
     * (0, 0), (0, 1), (0, 2), (0, 3), ...
     * (1, 0), (1, 1), (1, 2), (1, 3), ...
     * (2, 0), (2, 1), (2, 2), (2, 3), ...
    </pre> *
     *
     * @param src 2d array
     * @throws IllegalArgumentException
     */
    constructor(src: Array<DoubleArray>) : this() {
        val numRows = src.size

        if (numRows == 0) {
            throw IllegalArgumentException("number of src rows can't be zero")
        }

        // The column count comes from the first row; any later row of a different length throws.
        val numCols = src[0].size
        data = DoubleArray(numCols * numRows)
        this.numRows = numRows
        this.numCols = numCols
        for (i in 0 until numRows) {
            val srcRow = src[i]
            if (srcRow.size != numCols) {
                throw IllegalArgumentException("All rows must have the same length")
            }
            for (j in 0 until numCols) {
                set(i, j, srcRow[j])
            }
        }
    }

    /**
     * Constructs Kalman filter related matrix
     * Set matrix elements from 1 dimensional array (vector)
     * <pre>
     * Each element of 1d array is arranged in the following order: (row dim order)
     * (0, 0), (1, 0), (2, 0), (3, 0), ...
    </pre> *
     *
     * @param src 1 dimensional array
     * Constructor
     */
    constructor(src: DoubleArray) : this() {
        val numRows = src.size
        if (numRows < 1) {
            throw IllegalArgumentException("number of rows can't be zero or negative value")
        }

        // A vector becomes an n x 1 column matrix, so element i sits at (i, 0).
        this.data = DoubleArray(numRows * 1)
        this.numRows = numRows
        this.numCols = 1
        for (i in 0 until numRows) {
            val srcRowVal = src[i]
            this.set(i, 0, srcRowVal)
        }
    }

    /**
     * Return the specified element in this matrix.
     *
     * @param row the row number.
     * @param col the column number.
     * @return the value at (row,&nbsp;col) in this matrix.
     * @throws IllegalArgumentException
     */
    fun get(row: Int, col: Int): Double {
        // Bounds are checked against the shape rather than the array, so a column index past the
        // row's end fails here instead of reading into the next row.
        if (col < 0 || col >= numCols || row < 0 || row >= numRows) {
            throw IllegalArgumentException("Specified element is out of bounds: $row $col")
        }

        // Row-major index: in a 4x4 matrix, (1, 3) is at 1 * 4 + 3 = 7.
        return data[row * numCols + col]
    }

    /**
     * Set the specified element in this matrix.
     *
     * @param row   the row number
     * @param col   the column number
     * @param value the new value to be assigned to element
     * @throws IllegalArgumentException
     */
    operator fun set(row: Int, col: Int, value: Double) {
        if (col < 0 || col >= numCols || row < 0 || row >= numRows) {
            throw IllegalArgumentException("Specified element is out of bounds: ($row , $col)")
        }

        data[row * numCols + col] = value
    }

    /**
     * Set the all elements in this matrix from another matrix.
     *
     * @param original source [SimpleMatrix]
     */
    fun set(original: SimpleMatrix) {

        // Only the shapes must match. Values are copied into this matrix's existing array, so
        // later changes to original do not affect it.
        if (original.numCols != this.numCols || original.numRows != this.numRows) {
            throw IllegalArgumentException("The number of column and row is not same for set")
        }
        System.arraycopy(original.data, 0, this.data, 0, numRows * numCols)
    }

}
