package com.garvirex.graphics.util;

/**
 * jhlabs' octree quantizer as a Quant. Its constructor sets it up for 256 colours, so the
 * indices it hands out stay below 256, while buildColorTable() may return a longer array.
 */
public class OctTreeQuantizer extends com.jhlabs.image.OctTreeQuantizer implements Quant {
}
