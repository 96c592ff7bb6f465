/*
 * Immutable set of four status bar strings (top, left, center and right), with the short tag
 * constants as the keys for each text.
 */
package com.zalvalor.talisman.network.model;

public class StatusBar
{
  public static final String TOP_TEXT_TAG = "tt";
  public static final String LEFT_TEXT_TAG = "lt";
  public static final String CENTER_TEXT_TAG = "ct";
  public static final String RIGHT_TEXT_TAG = "rt";
  public static final String TEXT_TAG = "text";

  private final String topText;
  private final String leftText;
  private final String centerText;
  private final String rightText;

  /**
   * Stores the strings as given; nothing is checked or defaulted, so any getter may return null.
   */
  public StatusBar(String topText, String leftText, String centerText, String rightText)
  {
    this.topText = topText;
    this.leftText = leftText;
    this.centerText = centerText;
    this.rightText = rightText;
  }

  public String getTopText()
  {
    return topText;
  }

  public String getLeftText()
  {
    return leftText;
  }

  public String getCenterText()
  {
    return centerText;
  }

  public String getRightText()
  {
    return rightText;
  }
}
