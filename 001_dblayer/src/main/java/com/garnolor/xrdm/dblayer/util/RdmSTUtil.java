package com.garnolor.xrdm.dblayer.util;

import org.stringtemplate.v4.ST;

public class RdmSTUtil {
  /**
   * Create new StringTemplate with $ as both start and stop delimiter instead of the default < and >.
   */
  public static ST createST(final String template) {
    // With $ delimiters, literal < and > in the template stay plain text.
    return new ST(template, '$', '$');
  }
}
