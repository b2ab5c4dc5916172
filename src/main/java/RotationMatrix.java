/**
 * Keeps one public 3x3 matrix that starts as the identity. Each rotate method first resets it to
 * the identity and then writes the cosine and sine terms for one axis, so successive calls replace
 * the rotation rather than compose it; rotateX(PI / 2), for instance, leaves row 1 as about (0, 0,
 * 1) and row 2 as about (0, -1, 0). multiply returns a new array holding matrix times matrix2,
 * with this matrix on the left, and changes neither operand, so combining rotations goes through
 * multiply. matrix2 must be at least 3x3.
 */
public final class RotationMatrix {
    public double[][] matrix;

    {
        matrix = new double[][] {
                {1.0, 0.0, 0.0},
                {0.0, 1.0, 0.0},
                {0.0, 0.0, 1.0}
        };
    }

    public final void rotateX(double radians) {
        int i, j;

        for (i = 0; i < 3; i++) {
            for (j = 0; j < 3; j++) {
                if (i == j) {
                    matrix[i][j] = 1.0;
                } else {
                    matrix[i][j] = 0.0;
                }
            }
        }

        matrix[1][1] = Math.cos(radians);
        matrix[1][2] = Math.sin(radians);
        matrix[2][1] = -Math.sin(radians);
        matrix[2][2] = Math.cos(radians);
    }

    public final void rotateY(double radians) {
        int i, j;

        for (i = 0; i < 3; i++) {
            for (j = 0; j < 3; j++) {
                if (i == j) {
                    matrix[i][j] = 1.0;
                } else {
                    matrix[i][j] = 0.0;
                }
            }
        }

        matrix[0][0] = Math.cos(radians);
        matrix[0][2] = Math.sin(radians);
        matrix[2][0] = -Math.sin(radians);
        matrix[2][2] = Math.cos(radians);
    }

    public final void rotateZ(double radians) {
        int i, j;

        for (i = 0; i < 3; i++) {
            for (j = 0; j < 3; j++) {
                if (i == j) {
                    matrix[i][j] = 1.0;
                } else {
                    matrix[i][j] = 0.0;
                }
            }
        }

        matrix[0][0] = Math.cos(radians);
        matrix[0][1] = Math.sin(radians);
        matrix[1][0] = -Math.sin(radians);
        matrix[1][1] = Math.cos(radians);
    }

    public final double[][] multiply(double[][] matrix2) {
        int i, j, k;
        double[][] newMatrix;
        newMatrix = new double[3][3];

        for (i = 0; i < 3; i++) {

            for (j = 0; j < 3; j++) {
                newMatrix[i][j] = 0.0;

                for (k = 0; k < 3; k++) {
                    newMatrix[i][j] += matrix[i][k] * matrix2[k][j];
                }
            }
        }

        return newMatrix;
    }
}
