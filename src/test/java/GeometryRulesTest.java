/*
 * Checks two geometry rules without any drawing. RotationMatrix rotations replace the matrix
 * rather than compose with it, and multiply is an ordinary matrix product in operand order.
 * BarValueComparator sorts records from the farthest distance to the nearest.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class GeometryRulesTest {

    @Test
    public void rotationsReplaceTheMatrixAndMultiplyInOrder() {
        RotationMatrix tilt = new RotationMatrix();
        tilt.rotateY(1.0);
        // Each rotate call overwrites the matrix, so only a single 0.3 turn about x remains, with
        // no y turn and no total of 0.6.
        tilt.rotateX(0.3);
        tilt.rotateX(0.3);
        assertArrayEquals(new double[] {1, 0, 0}, tilt.matrix[0], 0.0);
        assertArrayEquals(new double[] {0, -Math.sin(0.3), Math.cos(0.3)}, tilt.matrix[2], 1e-12);

        RotationMatrix spin = new RotationMatrix();
        spin.rotateY(Math.PI / 2);
        // Row 1 of tilt times the columns of spin.
        double[][] product = tilt.multiply(spin.matrix);
        assertEquals(-Math.sin(0.3), product[1][0], 1e-12);
        // Reversing the operands gives 0, so multiply depends on its order.
        assertEquals(0.0, spin.multiply(tilt.matrix)[1][0], 1e-12);
    }

    @Test
    public void depthOrderPutsTheFarthestFirst() {
        BarValue[] records = new BarValue[3];
        double[] distances = {2.0, 7.5, 4.0};
        for (int i = 0; i < 3; i++) {
            records[i] = new BarValue();
            // After sorting, the indices follow the distances 7.5, 4.0 and 2.0.
            records[i].set(i, distances[i]);
        }
        Arrays.sort(records, new BarValueComparator());
        assertEquals(1, records[0].index);
        assertEquals(2, records[1].index);
        assertEquals(0, records[2].index);
    }
}
