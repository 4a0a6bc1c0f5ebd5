/*
 * Pins the rules beneath the contact features: ToPinYin output, the catalog letter and sort order
 * of Contact, and what ContactsSearchHelper matches for text and keypad queries. The search tests
 * reuse ContactsJobsTest.loaded, so they see the same four sample contacts and read the match
 * fields those calls set.
 */
package com.pingan.pavoipphone.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pingan.pavoipphone.UApplication;
import com.pingan.pavoipphone.util.ContactsSearchHelper;
import com.pingan.pavoipphone.util.ToPinYin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.host.Host;
import standin.host.HostProviders;

/** The rules the contact jobs rest on: pinyin, catalog letter, sorting and the search matches. */
@RunWith(RobolectricTestRunner.class)
public class ContactsRulesTest {

    @Test
    public void pinyinHasACapitalPerSyllableAndSurnameReadings() throws Exception {
        // Each syllable starts with a capital, and 单 and 曾 are given their surname readings. Latin
        // letters and digits pass through unchanged.
        assertEquals("ZhangSan", ToPinYin.getPinYin("张三"));
        assertEquals("ShanTianFang", ToPinYin.getPinYin("单田芳"));
        assertEquals("ZengXiaoMing", ToPinYin.getPinYin("曾小明"));
        assertEquals("Tom", ToPinYin.getPinYin("Tom"));
        assertEquals("XiaoA1", ToPinYin.getPinYin("小A1"));
    }

    @Test
    public void catalogIsTheCapitalInitialAndContactsSortByPinyin() {
        List<Contact> list = new ArrayList<Contact>();
        for (String py : new String[] {"ZhangSan", "tom", "10086", "LiSi"}) {
            Contact c = new Contact();
            c.setPinYin(py);
            list.add(c);
        }
        Collections.sort(list);
        List<String> seen = new ArrayList<String>();
        for (Contact c : list) {
            seen.add(c.getPinYin() + ":" + c.getCatalog());
        }
        // The sort follows the pinyin string, so digits come before capitals and lowercase tom
        // comes after ZhangSan. Only a capital initial becomes the catalog letter, and anything
        // else gets #.
        assertEquals(Arrays.asList("10086:#", "LiSi:L", "ZhangSan:Z", "tom:#"), seen);
    }

    @Test
    public void searchMatchesNameFirstLettersPinyinAndNumber() throws Exception {
        UApplication app = ContactsJobsTest.loaded();
        assertEquals("[张三 PartOfContactName [1]]", matches(ContactsSearchHelper.matchContacts(app, "三")));
        // Case is ignored: zS matches ZhangSan's initials at positions 0 and 5.
        assertEquals("[张三 LeadingLetter [0, 5]]", matches(ContactsSearchHelper.matchContacts(app, "zS")));
        // angsa matches inside ZhangSan from index 2 through 6.
        assertEquals("[张三 PartOfPinyin [2, 3, 4, 5, 6]]", matches(ContactsSearchHelper.matchContacts(app, "angsa")));
        List<Contact> byNumber = ContactsSearchHelper.matchContacts(app, "8888");
        assertEquals("02088880000", byNumber.get(0).getMatchNumber());
        // The number match records where 8888 starts in 02088880000 (index 3) and its length (4).
        assertEquals("[3, 4]", Arrays.toString(byNumber.get(0).getMatchNumberPositions()));
        assertTrue(ContactsSearchHelper.matchContacts(app, "xyz").isEmpty());
        // An empty query returns the very list the app holds, not a new one.
        assertSame(app.getContacts(), ContactsSearchHelper.matchContacts(app, ""));
    }

    @Test
    public void t9SearchRanksLetterMatchesBeforeNumbers() throws Exception {
        List<Contact> all = ContactsJobsTest.loaded().getContacts();
        // 97 is Z and S on the keypad, so 张三 matches by its initials.
        assertEquals("[张三 LeadingLetter [0, 5]]", matches(ContactsSearchHelper.getSearchUser(all, "97")));
        // 5474 spells L, i, S, i on the keypad, covering LiSi at positions 0 to 3.
        assertEquals("[李四 PartOfPinyin [0, 1, 2, 3]]", matches(ContactsSearchHelper.getSearchUser(all, "5474")));
        // "8": Tom by its first letter, then every contact with an 8 in a number
        List<Contact> eight = ContactsSearchHelper.getSearchUser(all, "8");
        assertEquals("Tom", eight.get(0).getContactName());
        assertEquals(Contact.MatchType.LeadingLetter, eight.get(0).getMatchType());
        // Letter matches rank first, which leaves the number match last, at index 3.
        assertEquals(4, eight.size());
        assertEquals(Contact.MatchType.Number, eight.get(3).getMatchType());
        // a leading 1 is a phone number only
        assertEquals(2, ContactsSearchHelper.getSearchUser(all, "138000").size());
    }

    private static String matches(List<Contact> found) {
        List<String> out = new ArrayList<String>();
        for (Contact c : found) {
            // Each row reads as name, match type and positions, the form the expected strings use.
            out.add(c.getContactName() + " " + c.getMatchType() + " " + c.getMatchPositions());
        }
        return out.toString();
    }
}
