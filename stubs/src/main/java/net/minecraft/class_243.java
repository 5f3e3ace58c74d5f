// Stand-in for the host (Minecraft client): an immutable 3-D vector (x field_1352, y field_1351, z field_1350).
package net.minecraft;
/**
 * Unlike the game's vector, which compares coordinates in equals and hashCode, this stub keeps
 * Object's identity equality, so two vectors with the same coordinates are not equal.
 */
public final class class_243 {
    public static final class_243 field_1353 = new class_243(0, 0, 0);
    public final double field_1352;
    public final double field_1351;
    public final double field_1350;

    public class_243(double x, double y, double z) {
        field_1352 = x;
        field_1351 = y;
        field_1350 = z;
    }

    public class_243 method_1020(class_243 o) { return new class_243(field_1352 - o.field_1352, field_1351 - o.field_1351, field_1350 - o.field_1350); }

    public class_243 method_1019(class_243 o) { return method_1031(o.field_1352, o.field_1351, o.field_1350); }

    public class_243 method_1031(double x, double y, double z) { return new class_243(field_1352 + x, field_1351 + y, field_1350 + z); }

    public class_243 method_1021(double factor) { return new class_243(field_1352 * factor, field_1351 * factor, field_1350 * factor); }

    /** Linear interpolation towards o by t. */
    public class_243 method_35590(class_243 o, double t) { return method_1019(o.method_1020(this).method_1021(t)); }

    public double method_1022(class_243 o) { return Math.sqrt(o.method_1020(this).method_1026(o.method_1020(this))); }

    /** Cross product. */
    public class_243 method_1036(class_243 o) {
        return new class_243(field_1351 * o.field_1350 - field_1350 * o.field_1351,
                field_1350 * o.field_1352 - field_1352 * o.field_1350,
                field_1352 * o.field_1351 - field_1351 * o.field_1352);
    }

    /** Dot product. */
    public double method_1026(class_243 o) { return field_1352 * o.field_1352 + field_1351 * o.field_1351 + field_1350 * o.field_1350; }

    @Override public String toString() { return "(" + field_1352 + ", " + field_1351 + ", " + field_1350 + ")"; }
}
