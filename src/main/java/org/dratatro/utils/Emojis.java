/*
 * Replaces text emoticons with emoji using one regex alternation built once, in the static block,
 * from a static map. convert scans the text left to right, swaps each match for its mapped value
 * and copies the rest unchanged.
 */
package org.dratatro.utils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Emojis {

	/**
	 * Keys are emoticons matched literally; values are their replacement strings.
	 */
	private static final HashMap<String, String> mappings = new HashMap<String, String>();
	private static Pattern pattern;
	
	static {
		mappings.put(":)", "\uD83D\uDE03");
		mappings.put(":-)", "\uD83D\uDE03");
		mappings.put(":(", "\uD83D\uDE1E");
		mappings.put(":-(", "\uD83D\uDE1E");
		mappings.put(";)", "\uD83D\uDE09");
		mappings.put(";-)", "\uD83D\uDE09");
		mappings.put(":p", "\uD83D\uDE1B");
		mappings.put(":-p", "\uD83D\uDE1B");
		mappings.put(":P", "\uD83D\uDE1B");
		mappings.put(":-P", "\uD83D\uDE1B");
		mappings.put(":D", "\uD83D\uDE04");
		mappings.put(":-D", "\uD83D\uDE04");
		mappings.put(":[", "\uD83D\uDE12");
		mappings.put(":-[", "\uD83D\uDE12");
		mappings.put(":\\", "\uD83D\uDE14");
		mappings.put(":-\\", "\uD83D\uDE14");
		mappings.put(":o", "\uD83D\uDE2E");
		mappings.put(":-o", "\uD83D\uDE2E");
		mappings.put(":O", "\uD83D\uDE32");
		mappings.put(":-O", "\uD83D\uDE32");
		mappings.put(":*", "\uD83D\uDE18");
		mappings.put(":-*", "\uD83D\uDE18");
		mappings.put("8)", "\uD83D\uDE0E");
		mappings.put("8-)", "\uD83D\uDE0E");
		mappings.put(":'(", "\uD83D\uDE22");
		mappings.put(":'-(", "\uD83D\uDE22");
		mappings.put(":X", "\uD83D\uDE2F");
		mappings.put(":-X", "\uD83D\uDE2F");

		// Builds "(key1|key2|...)" with each key quoted, so characters such as ")" or "*" match
		// literally.
		StringBuilder patternString = new StringBuilder("(");
		
		// No key is a prefix of another, so the unspecified HashMap iteration order does not
		// change which alternative matches.
		for (String s : mappings.keySet()) {
			patternString.append(Pattern.quote(s)).append("|");
		}
		
		// Removes the trailing "|" left by the loop; the map is never empty, so one is always
		// there.
		patternString.deleteCharAt(patternString.length() - 1);
		
		patternString.append(")");
		
		pattern = Pattern.compile(patternString.toString());
	}
	
	/**
	 * Convert emoticons to emoji in the given string
	 * 
	 * @param text
	 * @return
	 */
	public static String convert(final String text) {
		// text must not be null; the matcher cannot be built on null.
		Matcher m = pattern.matcher(text);
		StringBuffer sb = new StringBuffer();
		
		while (m.find()) {
		    // group(1) spans the whole match, which is always a map key, so the lookup never
		    // returns null. Example: "Oi :-)" becomes "Oi " plus the mapped emoji.
		    m.appendReplacement(sb, mappings.get(m.group(1)));
		}
		
		// Copies the text after the last match; text with no emoticons comes back unchanged.
		m.appendTail(sb);
		
		return sb.toString();
	}
}
