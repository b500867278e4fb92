/*
 * Mutable set of settings for one makeup category, made of a type, three float levels and a color,
 * with copying, reset and field-by-field comparison.
 */
package com.selverel.makeup.base.data;

public class MakeupParams {
    public int type = 0;
    public float strength = 0.0f;
    public float softness = 0.0f;
    public float opacity = 0.0f;
    public int color;

    /**
     * Resets every field except color, which keeps its last value.
     */
    public void reset() {
        type = 0;
        strength = 0.0f;
        softness = 0.0f;
        opacity = 0.0f;
    }

    public MakeupParams copy() {
        MakeupParams params = new MakeupParams();
        params.type = type;
        params.strength = strength;
        params.softness = softness;
        params.opacity = opacity;
        params.color = color;
        
        return params;
    }

    public void copyFrom(MakeupParams other) {
        type = other.type;
        strength = other.strength;
        softness = other.softness;
        opacity = other.opacity;
        color = other.color;
    }
    
    /**
     * The floats are compared with ==, so values that differ by any amount count as different.
     */
    public boolean isEqualTo(MakeupParams other) {
        return (type == other.type &&
                strength == other.strength &&
                softness == other.softness &&
                opacity == other.opacity &&
                color == other.color);
    }
}
