/**
 * Holds an index and a value, both -1 until set assigns them together.
 */
final class BarValue {
    public int index = -1;
    public double value = -1;

    public final void set(int index, double value) {
        this.index = index;
        this.value = value;
    }
}
