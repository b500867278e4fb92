/*
 * Holds one effect's settings as public mutable fields: a target RGB color, scale, gamma, sparkle
 * and an enable flag.
 */
package com.selverel.mfaam.effects;

/**
 * A set of effect parameters: interpolation target color, scale, gamma and sparkle.
 */
public class EffectsParams {
    
    public EffectsParams(int tar_r, 
                         int tar_g,
                         int tar_b,
                         float scale,
                         float gamma,
                         float sparkle) {
        this.tar_r = tar_r;
        this.tar_g = tar_g;
        this.tar_b = tar_b;
        this.scale = scale;
        this.gamma = gamma;
        this.sparkle = sparkle;
        // Explicit values still leave the effect disabled.
        enable = false;

    }

    /**
     * The defaults are black target, scale 1 and zero gamma and sparkle, with enable left false.
     */
    public EffectsParams() {
        tar_r = 0;
        tar_g = 0;
        tar_b = 0;
        scale = 1;
        gamma = 0;
        sparkle = 0;
    }

    public EffectsParams(EffectsParams other) {
        tar_r = other.tar_r;
        tar_g = other.tar_g;
        tar_b = other.tar_b;
        scale = other.scale;
        gamma = other.gamma;
        sparkle = other.sparkle;
        // Only the copy constructor carries enable over.
        enable = other.enable;
    }
    /**
     * the r, g, b values of interpolation target
     */
    public int tar_r, tar_g, tar_b;
    public float scale, gamma, sparkle;
    public boolean enable;
}
