package com.dalvinia.datamodel.metrics;

/**
 * Indicates the target destination type of rendering to be applied.
 */
public enum RendererType
{
  /** text for general use */
  NORMAL,
  /** HTML with escaping of all text characters as necessary */
  HTML,
  /** basic (non-HTML) content with delimiter separations */
  CSV
}
