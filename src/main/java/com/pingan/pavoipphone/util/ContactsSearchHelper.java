/*
 * Searches a contact list for a typed query and records on each matching contact how and where it
 * matched, so results can be ranked and the matched characters located. getSearchUser tries
 * pyMatches against the contact's sort key (initials first, then the formatted string) and falls
 * back to phone-number substring matching; queries starting with "1" go only to number matching.
 * matchContacts instead runs exactMatches, a case-insensitive substring search over name, first
 * letters, pinyin and numbers. Match setters are always called on the object returned by
 * Contact.copyNonMatchInfoFrom. Sort keys are read as strings in which each uppercase letter
 * starts a syllable, and getLeadingCharacterPositions turns them into offsets.
 */
package com.pingan.pavoipphone.util;

import android.content.Context;
import android.text.TextUtils;

import com.pingan.pavoipphone.UApplication;
import com.pingan.pavoipphone.config.DialPanelConfiguration;
import com.pingan.pavoipphone.contacts.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactsSearchHelper {
    /**
     * Returns an empty list when personList is null or matchString is empty or only spaces, and
     * never returns null. Matched entries are sorted by Contact.matchTypeComparator. Match info is
     * written to the object returned by copyNonMatchInfoFrom, and that object is what gets returned.
     */
    public static List<Contact> getSearchUser(List<Contact> personList, String matchString) {
        List<Contact> searchList;
        if (personList == null) {
            searchList = new ArrayList<Contact>();
        } else {
            // Iterates over a snapshot of personList, so changes the caller makes to that list
            // during the loop don't affect this iteration.
            List<Contact> database = new ArrayList<Contact>(personList);
            searchList = new ArrayList<Contact>();
            // A query made only of spaces, such as "   ", returns the empty list before any
            // contact is visited.
            if (matchString == null || matchString.replaceAll(" ", "").equals("")) {
                return searchList;
            }
            for (int i = 0; i < database.size(); i++) {
                Contact person = database.get(i);
                person = Contact.copyNonMatchInfoFrom(person);
                List<String> phoneNumbers = person.getContactNumbers();
                String sort_key = person.getPinYin();
                boolean isMatched = false;
                // 以“1”开头都当成是电话处理
                if (matchString.startsWith("1")) {
                    // A query such as "138" is compared only against numbers, so no pinyin match
                    // is ever reported for it.
                    if (isMatchPhoneNumber(phoneNumbers, matchString, person)) {
                        person.setMatchType(Contact.MatchType.Number);
                        isMatched = true;
                    } else
                        isMatched = false;
                } else {
                    // Spaces are stripped only for the pinyin test; the number fallback below uses
                    // the query as typed, so "13 8" cannot match a number containing "138".
                    if (pyMatches(sort_key, matchString.replaceAll(" ", ""), person))
                        isMatched = true;
                    else if (isMatchPhoneNumber(phoneNumbers, matchString, person)) {
                        person.setMatchType(Contact.MatchType.Number);
                        isMatched = true;
                    } else
                        isMatched = false;
                }
                if (isMatched) {
                    searchList.add(person);
                }
            }
            // Sorting happens after all matches are collected, so the result is ordered by match
            // type rather than by position in personList.
            Collections.sort(searchList, Contact.matchTypeComparator);
        }
        return searchList;
    }



    /**
     * An empty or null query returns the application's contact list object itself, with no match
     * info set; otherwise a new list holds the matched copies in the original order.
     */
    static public List<Contact> matchContacts(Context context, String queryString) {
        UApplication app = (UApplication) context.getApplicationContext();
        List<Contact> personList = app.getContacts();
        if (!TextUtils.isEmpty(queryString)) {
            List<Contact> resultList = new ArrayList<Contact>();
            for (Contact person : personList) {
                person = Contact.copyNonMatchInfoFrom(person);
                if (exactMatches(person, queryString))
                    resultList.add(person);
            }
            personList = resultList;
        }

        return personList;
    }

    /**
     * "[0-9]*" also matches the empty string, so "" gives true; digits only, so "-1" or "1.5" give
     * false.
     */
    public boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if (!isNum.matches()) {
            return false;
        }
        return true;
    }

    /**
     * 电话号码匹配
     */
    private static boolean isMatchPhoneNumber(List<String> phoneNumbers, String matchString,
                                              Contact person) {
        // The first number that contains the query wins and later numbers are not checked;
        // positions are stored as {start, length}, e.g. query "38" in "13800" gives {1, 2}.
        for (String number : phoneNumbers) {
            if (number == null)
                continue;
            int index = number.indexOf(matchString);
            if (index != -1) {
                int[] indexArray = new int[2];
                indexArray[0] = index;
                indexArray[1] = matchString.length();
                person.setMatchNumberPositions(indexArray);
                person.setMatchNumber(number);
                return true;
            }
        }
        return false;
    }

    /**
     * Two stages. A hit in getFirstLetterNumber at index i maps to the i-th uppercase position in
     * sort_key; e.g. with key "ZhangSan" (uppercase at 0 and 5), a two-character hit at index 0
     * gives positions [0, 5]. Otherwise getFormattedNumber must start with the query, because
     * getContinuousMatchPositions stops at the first mismatch from offset 0.
     */
    public static boolean t9Matches(String sort_key, String matchString, Contact person) {

        if (sort_key == null || sort_key.equals("")) {
            return false;
        }

        String numStringOfLeadingCharacters = person.getFirstLetterNumber();
        int index = numStringOfLeadingCharacters.indexOf(matchString);
        // 先匹配首字母没有结果再匹配拼音全拼
        if (index != -1) {
            ArrayList<Integer> leadingCharacterPositions = getLeadingCharacterPositions(sort_key);
            person.setMatchType(Contact.MatchType.LeadingLetter);
            // The subList view is copied into a new list, so the stored positions do not depend on
            // the local list.
            person.setMatchPositions(new ArrayList<Integer>(leadingCharacterPositions.subList(index,
                    index + matchString.length())));
            return true;
        } else {
            String numStringOfAllCharacters = person.getFormattedNumber();
            ArrayList<Integer> matchPositions = getContinuousMatchPositions(
                    numStringOfAllCharacters, matchString);
            // The size equals the query length only when the whole query matched as a prefix; a
            // partial prefix such as "94" against "93..." gives size 1 and no match.
            if (matchPositions.size() == matchString.length()) {
                person.setMatchType(Contact.MatchType.PartOfPinyin);
                person.setMatchPositions(matchPositions);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Checks run in a fixed order (name, first letters, pinyin, numbers) and the first hit alone
     * sets the match type and positions. Positions are consecutive offsets, e.g. "san" found at
     * index 5 gives [5, 6, 7].
     */
    private static boolean exactMatches(Contact person, String queryString) {
        queryString = queryString.toLowerCase();
        int index = person.getContactName().toLowerCase().indexOf(queryString);
        if (index != -1) {
            person.setMatchType(Contact.MatchType.PartOfContactName);
            ArrayList<Integer> matchPositons = new ArrayList<Integer>();
            for (int i = 0; i < queryString.length(); i++) {
                matchPositons.add(index + i);
            }
            person.setMatchPositions(matchPositons);
        } else if ((index = person.getFirstLetters().toLowerCase().indexOf(queryString)) != -1) {
            // Reuses the index found in the first-letters string as an index into the uppercase
            // positions of getPinYin(), so a hit on the second initial maps to the second
            // uppercase offset.
            ArrayList<Integer> leadingCharacterPositions = getLeadingCharacterPositions(person
                    .getPinYin());
            person.setMatchType(Contact.MatchType.LeadingLetter);
            person.setMatchPositions(new ArrayList<Integer>(leadingCharacterPositions.subList(index,
                    index + queryString.length())));
        } else if ((index = person.getPinYin().toLowerCase().indexOf(queryString)) != -1) {
            person.setMatchType(Contact.MatchType.PartOfPinyin);
            ArrayList<Integer> matchPositons = new ArrayList<Integer>();
            for (int i = 0; i < queryString.length(); i++) {
                matchPositons.add(index + i);
            }
            person.setMatchPositions(matchPositons);
        } else {
            // Number matching reuses the lowercased query; digits are unchanged by toLowerCase, so
            // a numeric query behaves as in isMatchPhoneNumber.
            List<String> contactNumbers = person.getContactNumbers();
            for (String number : contactNumbers) {
                if (number == null)
                    continue;
                index = number.indexOf(queryString);
                if (index != -1) {
                    int[] indexArray = new int[2];
                    indexArray[0] = index;
                    indexArray[1] = queryString.length();
                    person.setMatchType(Contact.MatchType.Number);
                    person.setMatchNumber(number);
                    person.setMatchNumberPositions(indexArray);
                    return true;
                }
            }
            return false;
        }

        return true;
    }

    /**
     * Normalizes a sort key to concatenated syllables, each keeping its first character's original
     * case with the rest lowercased. Example: "ZHANG SAN 3" trims and drops non-letters to "ZHANG
     * SAN ", split gives ["ZHANG", "SAN"], result "ZhangSan"; an all-lowercase "zhang san" becomes
     * "zhangsan".
     */
    public static String regulateSortKey(String sort_key) {
        sort_key = sort_key.trim().replaceAll("[^ a-zA-Z]", "").replaceAll("[ ]+", " ");
        String[] sortKeyArray = sort_key.split(" ");
        String normalizedSortKey;
        // String.split on "" returns a single empty element, which is how a key with no letters
        // (e.g. "123") is detected and turned into "".
        if (sortKeyArray.length == 1 && sortKeyArray[0].equals("")) {
            normalizedSortKey = "";
        } else {
            StringBuilder formattedSortKey = new StringBuilder();
            // Empty pieces, such as the one a leading space leaves after character removal, are
            // skipped so they add nothing.
            for (String str : sortKeyArray) {
                if (str.length() == 0)
                    continue;
                formattedSortKey.append(str.toLowerCase());
                // Restores the piece's original first character over the lowercased one just
                // appended, at offset length minus piece length.
                formattedSortKey.setCharAt(formattedSortKey.length() - str.length(),
                        str.charAt(0));
            }

            normalizedSortKey = formattedSortKey.toString();
        }
        return normalizedSortKey;
    }

    /**
     * Returns the offsets of the common prefix of set and subSet, stopping at the first differing
     * character; e.g. set "zhang" and subSet "zhx" give [0, 1], and an empty subSet gives [].
     */
    public static ArrayList<Integer> getContinuousMatchPositions(String set, String subSet) {
        ArrayList<Integer> positions = new ArrayList<Integer>();
        int i = 0, j = 0;
        while ((i < set.length()) && (j < subSet.length())) {
            if (set.charAt(i) == subSet.charAt(j)) {
                positions.add(i);
                j++;
            } else {
                break;
            }
            i++;
        }
        return positions;
    }

    public static ArrayList<Integer> getLeadingCharacterPositions(String key) {
        ArrayList<Integer> leadingCharacterPositions = new ArrayList<Integer>();
        // charAt(0) throws on an empty key, so callers must pass a non-empty string; pyMatches and
        // t9Matches return early on "".
        if (isUpperCaseLetter(key.charAt(0))) {
            leadingCharacterPositions.add(0);
        }
        for (int i = 1; i < key.length(); i++) {
            if (isUpperCaseLetter(key.charAt(i))) {
                leadingCharacterPositions.add(i);
            }
        }
        return leadingCharacterPositions;
    }

    private static boolean isUpperCaseLetter(char c) {
        if (c >= 'A' && c <= 'Z')
            return true;
        return false;
    }

    /**
     * True only if some contact stored under exactly this name has more than one number; a name
     * absent from the map gives false.
     */
    public static boolean isThisNameHasMultiNumbers(Context context, String name) {
        List<Contact> contacts = getContactsByName(context, name);
        if (contacts != null) {
            for (Contact contact : contacts) {
                if (contact.getContactNumbers().size() > 1)
                    return true;
            }
        }
        return false;
    }

    public static List<Contact> getContactsByName(Context context, String name) {
        UApplication app = (UApplication) context.getApplicationContext();
        Map<String, List<Contact>> nameContactMap = app.getNameContactMap();
        // Returns the map's own list, or null when no entry exists for the name.
        return nameContactMap.get(name);
    }

    /**
     * Like t9Matches, but the initials string is built here from sort_key, and the fallback
     * accepts the query anywhere in getFormattedNumber, not only as a prefix. Example: a hit at
     * index 2 with a three-character query gives positions [2, 3, 4].
     */
    public static boolean pyMatches(String sort_key, String matchString, Contact person) {

        if (sort_key == null || sort_key.equals("")) {
            return false;
        }

        ArrayList<Integer> leadingCharacterPositions = getLeadingCharacterPositions(sort_key);
        // Both lists come from the same uppercase letters of sort_key, so index i in this string
        // corresponds to element i of leadingCharacterPositions.
        String numStringOfLeadingCharacters = getNumStringOfLeadingCharacters(sort_key);
        int index = numStringOfLeadingCharacters.indexOf(matchString);
        // 先匹配首字母没有结果再匹配拼音全拼
        if (index != -1) {
            person.setMatchType(Contact.MatchType.LeadingLetter);
            // Stores a subList view of a list created in this call, unlike t9Matches, which copies
            // it.
            person.setMatchPositions(leadingCharacterPositions.subList(index,
                    index + matchString.length()));
            return true;
        } else {
            String numStringOfAllCharacters = person.getFormattedNumber();
            index = numStringOfAllCharacters.indexOf(matchString);
            if (index != -1) {
                person.setMatchType(Contact.MatchType.PartOfPinyin);
                ArrayList<Integer> matchPositons = new ArrayList<Integer>();
                for (int i = 0; i < matchString.length(); i++) {
                    matchPositons.add(index + i);
                }
                person.setMatchPositions(matchPositons);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Whole-string, case-insensitive equality, so "zhangsan" matches "ZhangSan" but "zhang" does
     * not; no match info is written to person.
     */
    public static boolean allPyMatches(String sort_key, String matchString, Contact person) {
        if (sort_key == null || sort_key.equals("")) {
            return false;
        }

        if (sort_key.equalsIgnoreCase(matchString)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * For each uppercase letter, appends whatever CHAR_VALUE_MAP holds for it; other characters
     * add nothing.
     */
    private static String getNumStringOfLeadingCharacters(String pinyinString) {
        StringBuilder numStringOfLeadingCharacters = new StringBuilder();
        for (char c : pinyinString.toCharArray()) {
            if (isUpperCaseLetter(c)) {
                numStringOfLeadingCharacters.append(DialPanelConfiguration.CHAR_VALUE_MAP
                        .get(c));
            }
        }
        return numStringOfLeadingCharacters.toString();
    }

}
