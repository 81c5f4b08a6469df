/*
 * Mutable holder for two public string lists, macros and nodes.
 */
package de.obrivik.spring.batch.model;

import java.util.List;

public class Dependencies {
  public List<String> macros;
  public List<String> nodes;

  public Dependencies() {}
}
