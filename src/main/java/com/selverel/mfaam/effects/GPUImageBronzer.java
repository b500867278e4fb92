/*
 * Uses GPUImageBlush unchanged, with the same shader, subtract uniform and bitmap logging.
 */
package com.selverel.mfaam.effects;

public class GPUImageBronzer extends GPUImageBlush {
}
