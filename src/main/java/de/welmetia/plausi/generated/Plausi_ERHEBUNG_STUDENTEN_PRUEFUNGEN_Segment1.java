/*
 * Holds fixed string and number values as shared constants. Each value is wrapped once in a
 * StringValue or NumberValue when the class is initialized and is then read by any code that needs
 * that literal. The constants carry no logic of their own; each name records only whether it is a
 * string or a number literal, plus a running index.
 */
package de.welmetia.plausi.generated;

import de.welmetia.pleditor.generator.runtime.NumberValue;
import de.welmetia.pleditor.generator.runtime.StringValue;

public class Plausi_ERHEBUNG_STUDENTEN_PRUEFUNGEN_Segment1 {
  /**
   * These digit sequences are kept as text values, separate from the NumberValue constants below,
   * which wrap doubles.
   */
  public static final StringValue __STR_LIT_913 = new StringValue("763");
  public static final StringValue __STR_LIT_914 = new StringValue("765");
  public static final StringValue __STR_LIT_915 = new StringValue("766");
  public static final StringValue __STR_LIT_916 = new StringValue("767");
  public static final StringValue __STR_LIT_917 = new StringValue("730");
  public static final StringValue __STR_LIT_918 = new StringValue("789");
  public static final StringValue __STR_LIT_919 = new StringValue("790");
  public static final NumberValue __NUM_LIT_89 = new NumberValue(50000000.0);
  public static final NumberValue __NUM_LIT_90 = new NumberValue(50000001.0);
  public static final NumberValue __NUM_LIT_91 = new NumberValue(59999999.0);
  public static final StringValue __STR_LIT_920 = new StringValue("87");
  public static final StringValue __STR_LIT_921 = new StringValue("97");
  public static final NumberValue __NUM_LIT_92 = new NumberValue(88.0);
  public static final NumberValue __NUM_LIT_93 = new NumberValue(10000000.0);
  public static final NumberValue __NUM_LIT_94 = new NumberValue(10000001.0);
  public static final NumberValue __NUM_LIT_95 = new NumberValue(49999999.0);
  public static final NumberValue __NUM_LIT_96 = new NumberValue(99999999.0);
}
