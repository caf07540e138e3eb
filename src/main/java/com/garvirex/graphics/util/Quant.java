package com.garvirex.graphics.util;

import com.jhlabs.image.Quantizer;

/**
 * The colour quantizer the WAD packer works with.
 */
public interface Quant extends Quantizer {
}
