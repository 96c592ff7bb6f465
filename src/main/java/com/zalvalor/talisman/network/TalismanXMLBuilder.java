/*
 * Builds the XML strings the client sends to the server by plain string concatenation.
 * buildClientToServerInitXML wraps device and app details from ClientInfo around a full settings
 * block read from the stored preferences. buildClientSettingXML writes only the settings whose
 * bits are set in a TalismanClientSettingType mask. buildDialogButtonPressedInfo turns a page's
 * items into id, type and value records, escaping only the values.
 */
package com.zalvalor.talisman.network;

import android.content.Context;

import com.zalvalor.talisman.network.enums.TalismanClientSettingType;
import com.zalvalor.talisman.network.model.Item;
import com.zalvalor.talisman.network.model.Items;
import com.zalvalor.talisman.network.model.Page;
import com.zalvalor.talisman.util.ClientInfo;
import com.zalvalor.talisman.util.TalismanSharedPreferences;

import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Has no fields, only static methods, so each call reads preferences and device details afresh.
 */
public class TalismanXMLBuilder {

    // ----------------------------------------------------------------
    // BUILD XML
    // ----------------------------------------------------------------

    public static String buildClientToServerInitXML(final Context context) {
        // The element order is fixed, and the values from ClientInfo are appended exactly as
        // returned.
        StringBuilder clientInitMessage = new StringBuilder();
        clientInitMessage.append("<clientinit>");
        clientInitMessage.append("<clientver>").append(ClientInfo.getShortVersion(context)).append("</clientver>");
        clientInitMessage.append("<clientbuild>").append(ClientInfo.getBuildVersion(context)).append("</clientbuild>");
        clientInitMessage.append("<orientation>").append(ClientInfo.getOrientation(context)).append("</orientation>");
        clientInitMessage.append("<highres>").append(ClientInfo.getHighResolution(context)).append("</highres>");
        // The settings block sits between highres and udid inside clientinit.
        clientInitMessage.append(getXmlClientSettings(context));
        clientInitMessage.append("<udid>").append(ClientInfo.getUniqueID(context)).append("</udid>");
        clientInitMessage.append("<devicename>").append(ClientInfo.getDeviceName()).append("</devicename>");
        clientInitMessage.append("<devicemodel>").append(ClientInfo.getDeviceModel()).append("</devicemodel>");
        clientInitMessage.append("<osver>").append(ClientInfo.getDeviceOS()).append("</osver>");
        clientInitMessage.append("<screendpi>").append(ClientInfo.getScreenDensity(context)).append("</screendpi>");
        clientInitMessage.append("<screenlayoutsize>").append(ClientInfo.getScreenLayoutSize(context)).append("</screenlayoutsize>");
        clientInitMessage.append("</clientinit>");

        return clientInitMessage.toString();
    }


    // ----------------------------------------------------------------
    // PRIVATE METHODS
    // ----------------------------------------------------------------

    private static String getXmlClientSettings(final Context context) {
        final StringBuilder xmlClientSettings = new StringBuilder();
        // A new preferences wrapper is made from the context on each call.
        final TalismanSharedPreferences talismanSharedPreferences = new TalismanSharedPreferences(context);

        final String serverDisplayValue = talismanSharedPreferences.getServerDisplayStringValue();
        final String soundSourceValue = talismanSharedPreferences.getSoundSourceStringValue();
        final String highDefinitionValue = talismanSharedPreferences.getHighResolutionStringValue();
        final String lockScreenValue = talismanSharedPreferences.getLockScreenStringValue();

        // serverdisplay, highdefinition and lockscreen are always written, even when their values
        // are empty; soundsource is left out when its stored value is empty.
        xmlClientSettings.append("<clientsettings>");
        xmlClientSettings.append("<serverdisplay>");
        xmlClientSettings.append(serverDisplayValue);
        xmlClientSettings.append("</serverdisplay>");
        if (!soundSourceValue.isEmpty()) {
            xmlClientSettings.append("<soundsource>");
            xmlClientSettings.append(soundSourceValue);
            xmlClientSettings.append("</soundsource>");
        }
        xmlClientSettings.append("<highdefinition>");
        xmlClientSettings.append(highDefinitionValue);
        xmlClientSettings.append("</highdefinition>");
        xmlClientSettings.append("<lockscreen>");
        xmlClientSettings.append(lockScreenValue);
        xmlClientSettings.append("</lockscreen>");
        xmlClientSettings.append("</clientsettings>");

        return xmlClientSettings.toString();
    }

    // ----------------------------------------------------------------
    // BUILD CLIENT SETTINGS XML
    // ----------------------------------------------------------------
    public static String buildClientSettingXML(final TalismanSharedPreferences talismanSharedPreferences,
                                               final TalismanClientSettingType clientSettingType) {
        final StringBuilder xmlClientSettings = new StringBuilder();
        // The setting type's value is used as a bit mask; & on two chars yields an int, which is
        // compared with each setting's own value.
        final char settingMask = clientSettingType.getValue();

        final char serverDisplaySetting = TalismanClientSettingType.serverDisplaySetting.getValue();
        final char soundSourceSetting = TalismanClientSettingType.soundSourceSetting.getValue();
        final char highDefinitionSetting = TalismanClientSettingType.highDefinitionSetting.getValue();
        final char lockScreenSetting = TalismanClientSettingType.lockScreenSetting.getValue();

        xmlClientSettings.append("<clientsettings>");

        // A setting is written only when every bit of its value is present in the mask. A mask
        // that is the OR of two settings' values therefore writes both, and a single setting's
        // value writes that setting plus any setting whose bits it wholly contains.
        if ((settingMask & serverDisplaySetting) == serverDisplaySetting) {
            final String serverDisplaySettingValue = talismanSharedPreferences.getServerDisplayStringValue();

            xmlClientSettings.append("<serverdisplay>");
            xmlClientSettings.append(serverDisplaySettingValue);
            xmlClientSettings.append("</serverdisplay>");
        }
        // Unlike the init block, soundsource is written here whenever its bit is set, even if the
        // stored value is empty.
        if ((settingMask & soundSourceSetting) == soundSourceSetting) {
            final String soundSourceSettingValue = talismanSharedPreferences.getSoundSourceStringValue();

            xmlClientSettings.append("<soundsource>");
            xmlClientSettings.append(soundSourceSettingValue);
            xmlClientSettings.append("</soundsource>");
        }
        if ((settingMask & highDefinitionSetting) == highDefinitionSetting) {
            final String highDefinitionSettingValue = talismanSharedPreferences.getHighResolutionStringValue();

            xmlClientSettings.append("<highdefinition>");
            xmlClientSettings.append(highDefinitionSettingValue);
            xmlClientSettings.append("</highdefinition>");
        }
        if ((settingMask & lockScreenSetting) == lockScreenSetting) {
            final String lockScreenSettingValue = talismanSharedPreferences.getLockScreenStringValue();

            xmlClientSettings.append("<lockscreen>");
            xmlClientSettings.append(lockScreenSettingValue);
            xmlClientSettings.append("</lockscreen>");
        }
        // If no test passes, the result is just the empty clientsettings pair; elements always
        // come in the same order as in the init block.
        xmlClientSettings.append("</clientsettings>");

        return xmlClientSettings.toString();
    }

    // ----------------------------------------------------------------
    // DIALOG
    // ----------------------------------------------------------------

    public static StringBuilder buildDialogButtonPressedInfo(final Page page) {
        // Returns the StringBuilder itself rather than a String.
        final StringBuilder builder = new StringBuilder();
        builder.append("<page><id>").append(page.getId()).append("</id>");
        builder.append("<items>");
        final Items items = page.getItems();
        // children stays null when items is null, so the check below covers both cases.
        final List<Item> children = items != null ? items.getChildren() : null;

        // With no items, the items element is sent empty.
        if (items == null || children == null) {
            return builder.append("</items></page>");
        }

        for (int i = 0; i < children.size(); i++) {
            // Items with no type are dropped entirely rather than sent with an empty type.
            if (children.get(i).getType() == null) continue;
            builder.append("<item><id>").append(children.get(i).getId()).append("</id>");
            builder.append("<type>");
            // The four list-like types all report as multiple; a type not named in this switch
            // still produces an item, with an empty type element.
            switch (children.get(i).getType()) {
                case TEXT:
                    builder.append("text");
                    break;
                case MULTIPLE:
                case MULTIPLE_AUTOCLOSE:
                case LIST:
                case LIST_AUTOCLOSE:
                    builder.append("multiple");
                    break;
                case DECIMAL:
                    builder.append("decimal");
                    break;
                case TOGGLE:
                    builder.append("toggle");
                    break;
                case UNSIGNED_DECIMAL:
                    builder.append("unsigned_decimal");
                    break;
            }
            builder.append("</type>");
            // Only the value is escaped, by XML 1.1 rules, so characters such as < or & in user
            // input become entities; ids are appended as numbers.
            builder.append("<value>").append(StringEscapeUtils.escapeXml11(children.get(i).getValue())).append("</value></item>");
        }
        // For page 7 with one TEXT item of id 3 and value a<b, the result is
        // <page><id>7</id><items><item><id>3</id><type>text</type><value>a&lt;b</value></item></items></page>.
        builder.append("</items></page>");

        return builder;
    }
}
