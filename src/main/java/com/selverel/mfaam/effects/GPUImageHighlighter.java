/*
 * Reuses the foundation shading unchanged, adding no members of its own.
 */
package com.selverel.mfaam.effects;

public class GPUImageHighlighter extends GPUImageFoundation
{
}
