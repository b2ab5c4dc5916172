/*
 * Orders BarValue objects by value, largest first; compare casts both arguments, so any other type
 * throws ClassCastException.
 */
import java.util.Comparator;

final class BarValueComparator implements Comparator {

    public final int compare(Object o1, Object o2) {
        BarValue v1 = (BarValue)o1;
        BarValue v2 = (BarValue)o2;

        if (v1.value > v2.value) {
            return -1;
        } else if (v1.value == v2.value) {
            return 0;
        } else {
            return 1;
        }
    }
}
