/*
 * Holds a text with its text and background colors as color strings. It turns those strings into
 * Android color ints, and compares two texts by all three strings.
 */
package com.zalvalor.talisman.network.model;

import android.graphics.Color;

import java.util.Objects;

public class Text 
{
  public static final String TEXT_VALUE_TAG = "t";
  public static final String TEXT_COLOR_TAG = "tc";
  public static final String BACKGROUND_COLOR_TAG = "bc";
  public static final String TEXT_TAG = "text";

  private final String text;
  private final String textColor;
  private final String backGroundColor;

  public Text(String text, String textColor, String backGroundColor)
  {
    this.text = text;
    this.textColor = textColor;
    this.backGroundColor = backGroundColor;
  }

  public String getText()
  {
    return text;
  }

  /**
   * Color.parseColor reads an eight-digit string as one 32-bit value, and rotating right by 8
   * moves its last byte to the top, so "#FF000080" gives 0x80FF0000, half-transparent red; a
   * string parseColor cannot read makes it throw IllegalArgumentException.
   */
  public int getARGBTextColor()
  {
    return Integer.rotateRight(Color.parseColor(textColor), 8);
  }

  public int getARGBBackGroundColor()
  {
    return Integer.rotateRight(Color.parseColor(backGroundColor), 8);
  }

  public String getTextColor()
  {
    return textColor;
  }

  public String getBackGroundColor()
  {
    return backGroundColor;
  }

  public boolean hasNewData()
  {
    // False as soon as any one of the three strings is null.
    return text != null && textColor != null && backGroundColor != null;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Text text1 = (Text) o;

    if (!Objects.equals(backGroundColor, text1.backGroundColor)) return false;
    if (!Objects.equals(text, text1.text)) return false;
    if (!Objects.equals(textColor, text1.textColor)) return false;

    return true;
  }

  @Override
  public int hashCode()
  {
    int result = Objects.hashCode(backGroundColor);
    result = 31 * result + Objects.hashCode(textColor);
    result = 31 * result + Objects.hashCode(text);
    return result;
  }
}
