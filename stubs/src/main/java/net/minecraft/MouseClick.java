// Stand-in for the host (Minecraft client): a mouse click on a screen (unnamed in the mod): scaled x, y and the button.
package net.minecraft;
public record MouseClick(double comp_4798, double comp_4799, int button) {
    public int method_74245() { return button; }
}
