/*
 * Integer ids for drawable resources, held as constants in the nested Drawables class.
 */
package hu.melrevel.res;

public final class Res {

    public static final class Drawables {
        public static final int bubble = 2130837508;
        public static final int center = 2130837509;
        public static final int direction_arrow = 2130837513;
        public static final int marker;
        public static final int marker_default = 2130837567;
        public static final int marker_default_focused_base = 2130837568;
        public static final int navto_small = 2130837575;
        public static final int next = 2130837576;
        public static final int person = 2130837595;
        public static final int previous = 2130837599;
        public static final int zoom_in = 2130837620;
        public static final int zoom_out = 2130837621;

        static {
            // Set here instead of inline, so marker is not a compile-time constant: other classes
            // read it at run time, and it cannot be a switch case label.
            marker = 2130837564;
        }
    }
}
