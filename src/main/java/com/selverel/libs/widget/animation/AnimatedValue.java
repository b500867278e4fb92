package com.selverel.libs.widget.animation;

/**
 * A target value to animate to, with the origin the animation starts from (0 starts it from
 * empty rather than from the value shown).
 */
public class AnimatedValue {
    double value, origin;

    public AnimatedValue(double value, double origin) {
        this.value = value;
        this.origin = origin;
    }

    public void set(AnimatedValue other) {
        value = other.value;
        origin = other.origin;
    }

    public double getValue() {
        return value;
    }

    public double getOrigin() {
        return origin;
    }
}
