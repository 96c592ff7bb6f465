/*
 * Immutable copy of one setting value, addressed by page, group and parameter ids, built only from
 * a Struct.Setting.
 */
package com.zalvalor.talisman.network.model;

import com.zalvalor.talisman.network.thread.Struct;

public class Setting
{
  private final int pageId;
  private final int groupId;
  private final int paramId;
  private final String value;

  public static Setting valueOf(Struct.Setting set)
  {
    return new Setting(set.getPageId(), set.getGroupId(), set.getParamId(), set.getValue());
  }

  /**
   * Private, so valueOf is the only way to build one; the four values are copied as given, with no
   * check on the ids or on a null value.
   */
  private Setting(int pageId, int groupId, int paramId, String value)
  {
    this.pageId = pageId;
    this.groupId = groupId;
    this.paramId = paramId;
    this.value = value;
  }

  public int getPageId()
  {
    return pageId;
  }

  public int getGroupId()
  {
    return groupId;
  }

  public int getParamId()
  {
    return paramId;
  }

  public String getValue()
  {
    return value;
  }
}
