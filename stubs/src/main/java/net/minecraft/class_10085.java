// Stand-in for the host (Minecraft client): a wolf render state with its body armor stack.
package net.minecraft;
public class class_10085 extends class_10042 {
    public class_1799 field_53632 = class_1799.field_8037;
}
