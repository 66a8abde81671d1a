/*
 * Shares two limits process-wide through static fields; both read 0 until something assigns them.
 */
package net.quatalor.shariah;

/**
 * The largest bitmap the hardware canvas can draw, recorded by MaxTextureSizeLinearLayout.
 */
public class TextureLimits {
    public static int maxWidth;
    public static int maxHeight;
}
