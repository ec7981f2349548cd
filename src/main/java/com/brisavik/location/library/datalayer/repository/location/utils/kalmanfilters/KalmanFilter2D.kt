/*
 * A linear Kalman filter over SimpleMatrix: state x and covariance P; predict moves them with a
 * transition F and process noise Q, update corrects them with a measurement z, its noise R and
 * the measurement matrix H. estimate projects the state with F without changing it.
 */
package com.brisavik.location.library.datalayer.repository.location.utils.kalmanfilters

/**
 * A linear Kalman filter that does its matrix arithmetic by hand over SimpleMatrix cells. The
 * caller supplies F and Q to predict, and z, R and H to update, and their sizes must agree with
 * dimState and with the measurement.
 */
class KalmanFilter2D(private val dimState: Int, private val dimMeasurement: Int, private val dimU: Int) {
    private var state = SimpleMatrix(dimState, 1)
    private var covariance = SimpleMatrix(dimState, dimState)

    fun setState(x: SimpleMatrix, p: SimpleMatrix) {
        state = copy(x)
        covariance = copy(p)
    }

    fun initCovariance(p: SimpleMatrix) {
        covariance = copy(p)
    }

    /**
     * Returns F·x as a new matrix and leaves state and covariance as they are, unlike predict.
     */
    fun estimate(f: SimpleMatrix): SimpleMatrix = mul(f, state)

    fun predict(f: SimpleMatrix, q: SimpleMatrix) {
        state = mul(f, state)
        // P becomes F·P·Fᵀ + Q, so the uncertainty grows by Q at every prediction.
        covariance = add(mul(mul(f, covariance), transpose(f)), q)
    }

    fun update(z: SimpleMatrix, r: SimpleMatrix, h: SimpleMatrix) {
        val ht = transpose(h)
        // The innovation is z − H·x; add with sign -1.0 subtracts its second argument.
        val innovation = add(z, mul(h, state), -1.0)
        val s = add(mul(mul(h, covariance), ht), r)
        // The gain is K = P·Hᵀ·S⁻¹. For example, with a 1×1 S of 4.0 and a P·Hᵀ of 2.0, K is 0.5,
        // so half of the innovation goes into the state.
        val gain = mul(mul(covariance, ht), invert(s))
        state = add(state, mul(gain, innovation))
        val kh = mul(gain, h)
        val identity = SimpleMatrix(dimState, dimState).apply { for (i in 0 until dimState) set(i, i, 1.0) }
        // P becomes (I − K·H)·P, which shrinks the covariance along the measured directions.
        covariance = mul(add(identity, kh, -1.0), covariance)
    }

    private fun copy(m: SimpleMatrix) = SimpleMatrix(m.numRows, m.numCols).apply { set(m) }

    /**
     * A plain triple loop; a.numCols must equal b.numRows for the result to mean anything.
     */
    private fun mul(a: SimpleMatrix, b: SimpleMatrix): SimpleMatrix {
        val out = SimpleMatrix(a.numRows, b.numCols)
        for (i in 0 until a.numRows) for (j in 0 until b.numCols) {
            var sum = 0.0
            for (k in 0 until a.numCols) sum += a.get(i, k) * b.get(k, j)
            out.set(i, j, sum)
        }
        return out
    }

    private fun add(a: SimpleMatrix, b: SimpleMatrix, sign: Double = 1.0): SimpleMatrix {
        val out = SimpleMatrix(a.numRows, a.numCols)
        for (i in 0 until a.numRows) for (j in 0 until a.numCols) out.set(i, j, a.get(i, j) + sign * b.get(i, j))
        return out
    }

    private fun transpose(a: SimpleMatrix): SimpleMatrix {
        val out = SimpleMatrix(a.numCols, a.numRows)
        for (i in 0 until a.numRows) for (j in 0 until a.numCols) out.set(j, i, a.get(i, j))
        return out
    }

    /** Gauss-Jordan elimination with partial pivoting. */
    private fun invert(a: SimpleMatrix): SimpleMatrix {
        val n = a.numRows
        // Builds the augmented matrix [A | I]; after elimination its right half holds A⁻¹.
        val m = Array(n) { i -> DoubleArray(2 * n) { j -> if (j < n) a.get(i, j) else if (j - n == i) 1.0 else 0.0 } }
        for (col in 0 until n) {
            // Picks the row with the largest absolute entry in this column to limit rounding
            // error. The range col until n is never empty, so the !! holds. A zero pivot, from a
            // singular S, makes the division below produce infinite or NaN entries.
            val pivot = (col until n).maxByOrNull { kotlin.math.abs(m[it][col]) }!!
            val tmp = m[col]; m[col] = m[pivot]; m[pivot] = tmp
            val p = m[col][col]
            for (j in 0 until 2 * n) m[col][j] /= p
            for (r in 0 until n) if (r != col) {
                val factor = m[r][col]
                for (j in 0 until 2 * n) m[r][j] -= factor * m[col][j]
            }
        }
        // Copies out the right half, which is the inverse.
        return SimpleMatrix(Array(n) { i -> DoubleArray(n) { j -> m[i][j + n] } })
    }
}
