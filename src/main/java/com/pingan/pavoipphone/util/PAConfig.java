/*
 * Loads settings once per process from the XML resource named by configName into static maps that
 * getConfig and getConfigMap read. A CONFIG_TAG element picks the active environment name, with a
 * value set through reSetConfigTAG taking precedence over its value attribute. Elements inside a
 * TAG block are read only when the block's name equals that environment, while elements outside
 * any TAG are always read. An element with type="list" opens a list in listMap whose ITEM children
 * each become a map of child names to values. reSetConfigTAG re-runs init into the same maps
 * without clearing them, so keys missing from the new environment keep their old values.
 */
package com.pingan.pavoipphone.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class PAConfig {
    protected final static String TAG = PAConfig.class.getSimpleName();
    public static String configName = "config_pa";
    private static boolean IS_INIT = false;
    private static HashMap<String, String> configMap = new HashMap<String, String>();

    private static HashMap<String, ArrayList<HashMap<String, String>>> listMap = new HashMap<String, ArrayList<HashMap<String, String>>>();

    private static String configTAG = null;

    @SuppressLint("NewApi")
    public static void init(Context context) {
        Log.w(TAG, TAG + ".init() IS_INIT=" + IS_INIT + ": " + context);

        if (context == null) {
            Log.i(TAG, "There is no Context. Is this on the lock screen?");
            return;
        }

        if (IS_INIT)
            return;

        // Set before parsing, so a missing resource still counts as initialized until
        // reSetConfigTAG clears the flag.
        IS_INIT = true;
        String packageName = context.getPackageName();
        int resourceId = context.getResources().getIdentifier(configName, "xml", packageName);

        if (resourceId == 0) {
            Log.w(TAG, configName + ".xml missing. Ignoring...");
        } else {

            String configTag = ""; // 当前生效的环境tag，用于筛选TAG节点内的配置

            boolean flagTag = false;
            boolean isConfigInTag = false;
            boolean isListTag = false;
            boolean isListItemTag = false;

            String strNode;
            String value;
            String type;
            String currentListTag = "";
            ArrayList<HashMap<String, String>> currentList = null;
            HashMap<String, String> currentItem = null;

            Log.i(TAG, "init " + TAG + " begin =======================");
            XmlResourceParser parser = context.getResources().getXml(resourceId);
            for (int eventType = XmlResourceParser.START_DOCUMENT; eventType
                    != XmlResourceParser.END_DOCUMENT;) {
                switch (eventType) {
                    case XmlResourceParser.START_TAG:
                        strNode = parser.getName();
                        if (strNode.equalsIgnoreCase("CONFIG_TAG")) {
                            value = parser.getAttributeValue(null, "value");
                            if (configTAG == null) {
                                if ((value == null) || "".equals(value.trim())) {
                                    // An empty value leaves configTag as "", so TAG blocks named
                                    // after an environment are skipped.
                                    break;
                                } else {
                                    configTag = value;// 获取配置的TAG
                                    configMap.put(strNode, value);
                                    Log.w(TAG, "当前配置的环境configTag=" + configTag);
                                }
                            } else {
                                configTag = configTAG;// 获取配置的TAG
                                configMap.put(strNode, configTAG);
                            }

                        } else if (strNode.equalsIgnoreCase("TAG")) {
                            isConfigInTag = true;
                            value = parser.getAttributeValue(null, "name");
                            // CONFIG_TAG must come before the TAG blocks, since configTag is
                            // compared as it stands now. Example: with CONFIG_TAG value "test", a
                            // URL inside TAG name="test" is stored and the one inside TAG
                            // name="prod" is ignored.
                            if ((value != null) && configTag.equals(value.trim())) {// 找到当前的配置参数
                                flagTag = true;
                            }
                        } else if (flagTag || !isConfigInTag) {

                            value = parser.getAttributeValue(null, "value");
                            type = parser.getAttributeValue(null, "type");
                            if ((type != null) && "list".equalsIgnoreCase(type.trim()))
                            // 当前值是一个list型
                            {
                                // Setting list mode first means the list element's own value
                                // attribute is not put into configMap.
                                isListTag = true;
                                currentListTag = strNode;
                                currentList = new ArrayList<HashMap<String, String>>();
                                // Registered under the element name, replacing any list already
                                // stored under the same name.
                                listMap.put(currentListTag, currentList);
                            }

                            if (isListTag) // 如果是一个list型
                            {
                                if (strNode.equalsIgnoreCase("ITEM")) {
                                    isListItemTag = true;
                                    currentItem = new HashMap<String, String>();
                                    currentList.add(currentItem);
                                } else if (isListItemTag) {
                                    if ((value == null) || "".equals(value.trim())) {
                                    } else {
                                        currentItem.put(strNode, value);
                                    }
                                }
                            } else {
                                if ((value == null) || "".equals(value.trim())) {
                                } else {

                                    configMap.put(strNode, value);
                                    Log.d(TAG, strNode + " = " + value);
                                }
                            }
                        }
                        break;
                    case XmlResourceParser.END_TAG:
                        strNode = parser.getName();
                        // Closing a TAG resets both flags, so the elements that follow it are read
                        // again as top-level settings.
                        if (strNode.equalsIgnoreCase("TAG")) {// TAG节点结束，重置标志
                            isConfigInTag = false;
                            flagTag = false;
                        } else if (strNode.equalsIgnoreCase(currentListTag)) {
                            isListTag = false;
                        } else if (isListTag && strNode.equalsIgnoreCase("ITEM")) {
                            isListItemTag = false;
                        }
                        break;
                }
                try {
                    eventType = parser.next();
                } catch (XmlPullParserException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            parser.close();

            Log.i(TAG, "init " + TAG + " end =======================");
        }
    }

    public static HashMap<String, String> getConfigMap() {
        return configMap;
    }

    public static String getConfig(String tag) {
        return configMap.get(tag);
    }

    public static String getConfigTAG() {
        return configTAG;
    }

    public static void reSetConfigTAG(Context context, String configTAG) {
        PAConfig.configTAG = configTAG;
        IS_INIT = false;
        init(context);
    }

}
