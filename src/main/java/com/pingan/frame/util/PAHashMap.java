package com.pingan.frame.util;

import java.util.HashMap;

/**
 * 解析结果用的 Map（XML 解析成的数据）
 */
public class PAHashMap<K, V> extends HashMap<K, V> {
	private static final long serialVersionUID = 1L;
}
